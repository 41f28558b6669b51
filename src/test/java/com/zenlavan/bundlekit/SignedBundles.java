/*
 * Builds hotfix bundles for tests. It writes a zip under app/ holding manifest.json, its signature
 * manifest.sig and the given files. It then inserts, before the zip's central directory, a block
 * that carries the zip's SHA-256 and an RSASSA-PSS signature. Both signatures come from sign with
 * the same key: one covers the manifest's digest and the other the whole zip's digest. sha256Hex
 * also gives tests the file hashes they expect.
 */
package com.zenlavan.bundlekit;

import static java.nio.ByteOrder.LITTLE_ENDIAN;
import static java.nio.charset.StandardCharsets.US_ASCII;
import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.PSSParameterSpec;
import java.util.Base64;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

/** Builds signed hotfix bundles as the bundle signer does, with the test half of the project's bundle key. */
final class SignedBundles {
    /**
     * SHA-256 serves as both message and MGF1 digest, with a 32-byte salt and trailer field 1;
     * signer and verifier must use the same parameters.
     */
    static final PSSParameterSpec PSS = new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1);

    static PrivateKey testKey() throws Exception {
        String pem = new String(SignedBundles.class.getResourceAsStream("/bundle-private.pem").readAllBytes(), UTF_8);
        // The regex drops the BEGIN/END armor lines and the MIME decoder skips line breaks,
        // leaving the PKCS#8 DER bytes.
        byte[] der = Base64.getMimeDecoder().decode(pem.replaceAll("-----[^-]+-----", ""));
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
    }

    static String sign(PrivateKey k, String appId, String pkg, int vc, String digest) throws Exception {
        Signature s = Signature.getInstance("RSASSA-PSS");
        s.setParameter(PSS);
        s.initSign(k);
        // The signed text is the four fields joined by "|", e.g. capsule.sample|pkg|3|digest.
        s.update((appId + "|" + pkg + "|" + vc + "|" + digest).getBytes(UTF_8));
        return Base64.getEncoder().encodeToString(s.sign());
    }

    /** A signed bundle whose manifest lists the hashes of {@code listed} and whose zip holds {@code files}. */
    static byte[] build(PrivateKey k, String appId, String pkg, int vc, Map<String, byte[]> files,
                        Map<String, byte[]> listed) throws Exception {
        JSONObject hashes = new JSONObject();
        // Only listed files are hashed, so a file can be zipped but unlisted, or listed with bytes
        // that differ from the zipped ones.
        for (Map.Entry<String, byte[]> e : listed.entrySet()) hashes.put(e.getKey(), sha256Hex(e.getValue()));
        byte[] manifest = new JSONObject().put("applicationId", appId).put("packageName", pkg).put("versionCode", vc)
                .put("version", "1.0." + vc).put("entry", "index.html").put("files", hashes).toString().getBytes(UTF_8);
        ByteArrayOutputStream zb = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(zb)) {
            put(z, "app/manifest.json", manifest);
            put(z, "app/manifest.sig", sign(k, appId, pkg, vc, sha256Hex(manifest)).getBytes(UTF_8));
            for (Map.Entry<String, byte[]> e : files.entrySet()) put(z, "app/" + e.getKey(), e.getValue());
        }
        byte[] zip = zb.toByteArray();
        // With no zip comment, the 22-byte end-of-central-directory record ends the array, and its
        // offset 16 holds where the central directory starts.
        int eocd = zip.length - 22, cd = ByteBuffer.wrap(zip).order(LITTLE_ENDIAN).getInt(eocd + 16);
        // The digest covers the zip as it is before the block is inserted.
        String digest = sha256Hex(zip);
        byte[] caps = new JSONObject().put("applicationId", appId).put("packageName", pkg).put("versionCode", vc)
                .put("zipDigest", digest).put("signature", sign(k, appId, pkg, vc, digest)).toString().getBytes(UTF_8);
        // Example: 100 bytes of caps give pairs = 112, which is the 8-byte pair length, the 4-byte
        // id and the value. The block is then 144 bytes: a size of 136, the pair, the size again
        // and the 16-byte magic.
        int pairs = 12 + caps.length;
        ByteBuffer block = ByteBuffer.allocate(pairs + 32).order(LITTLE_ENDIAN).putLong(pairs + 24).putLong(4 + caps.length)
                .putInt(0x53504143).put(caps).putLong(pairs + 24).put("Cap Sig Block 42".getBytes(US_ASCII));
        ByteBuffer out = ByteBuffer.allocate(zip.length + block.capacity()).order(LITTLE_ENDIAN);
        // Resulting layout: the zip entries, then the block, then the central directory and end
        // record.
        out.put(zip, 0, cd).put(block.array()).put(zip, cd, zip.length - cd);
        // The end record moved forward by the block's size, so its central directory offset must
        // grow by the same amount for readers to find the directory.
        return out.putInt(eocd + block.capacity() + 16, cd + block.capacity()).array();
    }

    /**
     * Lowercase two-digit hex per byte, 64 characters in all.
     */
    static String sha256Hex(byte[] b) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte x : MessageDigest.getInstance("SHA-256").digest(b)) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static void put(ZipOutputStream z, String name, byte[] b) throws Exception {
        z.putNextEntry(new ZipEntry(name));
        z.write(b);
        z.closeEntry();
    }

    private SignedBundles() {
    }
}
