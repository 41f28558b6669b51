/*
 * Unpacks and verifies signed app bundles. unpack reads the whole bundle into memory and parses
 * the manifest JSON carried in its signing block. It recomputes a SHA-256 digest of the zip,
 * leaving out the signing block when one precedes the central directory, and checks that digest
 * against the manifest's zipDigest and the signature over the identity fields. It then extracts
 * into a temporary sibling directory, where findAppDir picks the app folder and extractPayload
 * expands any payload.zip. The result replaces targetDir, and verifyAppDir then rechecks the
 * manifest signature and each listed file hash. isIgnoredEntry filters junk entries in both
 * extractors and in findAppDir, and both extractors reject entries whose canonical path leaves the
 * target.
 */
package com.zenlavan.bundlekit;

import kotlin.collections.ArraysKt;
import kotlin.io.ByteStreamsKt;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import kotlin.collections.CollectionsKt;
import kotlin.io.CloseableKt;
import kotlin.io.FilesKt;
import kotlin.sequences.SequencesKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import org.json.JSONException;
import org.json.JSONObject;
import com.zenlavan.container.Errors;

/**
 * Holds no state; all members are static methods.
 */
public final class BundleUnpacker {

    /** Locate the single app root dir inside an extracted bundle tree. */
    public static File findAppDir(File dir) {
        // An extracted tree whose root already holds manifest.json is itself the app dir, and no
        // subdirectory scan happens then.
        if (new File(dir, "manifest.json").isFile()) {
            return dir;
        }

        // listFiles returns null when dir is not a directory or cannot be read; that case is
        // treated as an empty listing, so the method then throws with "found []".
        File[] children = dir.listFiles();
        Iterable list;
        if (children != null) {
            ArrayList dirs = new ArrayList();

            for (File child : children) {
                String name = child.getName();
                // Only directories count, and junk such as __MACOSX or META-INF is skipped, so a
                // Finder-zipped bundle holding app/ plus __MACOSX/ still yields one candidate.
                if (child.isDirectory() && !isIgnoredEntry(name)) {
                    dirs.add(child);
                }
            }

            list = dirs;
        } else {
            list = null;
        }

        Iterable candidates = list;
        if (list == null) {
            candidates = Collections.emptyList();
        }

        ArrayList matching = new ArrayList();

        for (Object element : candidates) {
            File candidate = (File) element;
            // Any one of the three marker files qualifies a folder; payload.zip alone is enough,
            // which lets unpack locate the folder before the payload has been expanded.
            if (new File(candidate, "manifest.json").isFile()
                    || new File(candidate, "manifest.sig").isFile()
                    || new File(candidate, "payload.zip").isFile()) {
                matching.add(element);
            }
        }

        // Zero or several candidates are both errors; the message lists the candidate names, e.g.
        // "found [a, b]" for two qualifying folders.
        if (matching.size() == 1) {
            return (File) CollectionsKt.single(matching);
        } else {
            ArrayList names = new ArrayList(matching.size());

            for (Object item : matching) {
                names.add(((File) item).getName());
            }

            throw new IllegalStateException("bundle must contain exactly one app directory, found "
                    + names);
        }
    }

    public static BundleIdentity readIdentity(
            JSONObject m,
            String applicationId,
            String version,
            int versionCode,
            String packageName,
            String signature
    ) {
        String name = m.optString("name");
        // name falls back to applicationId when it is blank.
        if (StringsKt.isBlank(name)) {
            name = applicationId;
        }

        // entry defaults to index.html only when the key is absent; an explicit empty string is
        // kept as is.
        String entry = m.optString("entry", "index.html");
        return new BundleIdentity(applicationId, name, version, versionCode, packageName, signature, entry);
    }

    /** Skips macOS resource forks, Finder metadata and META-INF entries. */
    public static boolean isIgnoredEntry(String entryName) {
        // Backslashes become slashes and leading slashes are dropped before matching, so
        // \__MACOSX\x.png normalises to __MACOSX/x.png and is ignored.
        String path = StringsKt.trimStart(entryName.replace('\\', '/'), '/');
        // Without any slash the whole path is the last segment, so a top-level .DS_Store matches
        // too.
        String lastSegment = StringsKt.substringAfterLast(path, '/', path);
        // The prefix tests include the slash, so META-INFO/a is kept while META-INF/a and a/._b
        // are ignored.
        return path.equals("__MACOSX")
                || path.startsWith("__MACOSX/")
                || path.equals("META-INF")
                || path.startsWith("META-INF/")
                || lastSegment.equals(".DS_Store")
                || lastSegment.startsWith("._");
    }

    public static String readApplicationId(JSONObject m) {
        String raw = m.optString("applicationId");
        // Surrounding whitespace is removed, and the trimmed value is what callers compare and
        // sign; a missing key gives an empty string and reaches the error below.
        String applicationId = StringsKt.trim(raw).toString();
        if (applicationId.length() > 0) {
            return applicationId;
        }
        Errors.illegalState("manifest.applicationId is required");
        return null;
    }

    public static Map readFileHashes(JSONObject m) {
        // A manifest without a files object yields an empty map, which verifyAppDir rejects.
        JSONObject files = m.optJSONObject("files");
        if (files == null) {
            return Collections.emptyMap();
        } else {
            Map result = new LinkedHashMap();
            Iterator<String> iter = files.keys();
            ArrayList keys = new ArrayList();
            for (Iterator keyIter = SequencesKt.asSequence(iter).iterator(); keyIter.hasNext();) {
                keys.add(keyIter.next());
            }
            // Keys are sorted so the LinkedHashMap iterates in lexicographic order, making the
            // order of checks and the first reported mismatch independent of JSON key order.
            if (keys.size() > 1) {
                Collections.sort(keys);
            }

            for (Object element : keys) {
                String key = (String) element;
                String hex = files.optString(key);
                String trimmed = StringsKt.trim(hex).toString();
                // Keys whose value is empty after trim are dropped and never hash-checked. If every
                // key is dropped, verifyAppDir fails with missing files.
                if (trimmed.length() > 0) {
                    // Values are stored as trimmed hex with their case left alone, because the
                    // comparison in verifyAppDir ignores case.
                    result.put(key, trimmed);
                }
            }

            return result;
        }
    }

    /**
     * Checks the bundle before extracting anything: digest and signature failures throw before the
     * file system is touched, and targetDir is cleared only once extraction and app-dir discovery
     * have succeeded.
     */
    public static UnpackedBundle unpack(File bundle, File targetDir) throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, SignatureException,
            InvalidKeySpecException, JSONException {
        if (!bundle.isFile()) {
            Errors.illegalState(bundle.getPath(), "bundle not found: ");
            return null;
        } else {
            if (bundle.isFile()) {
                // The whole bundle is held in memory, and every offset below indexes this array.
                byte[] bundleBytes = FilesKt.readBytes(bundle);
                // The layout's value bytes are decoded as UTF-8 and parsed as the manifest JSON;
                // malformed JSON raises JSONException.
                JSONObject m = new JSONObject(
                        new String(ZipEocdParser.parseLayout(bundleBytes).value, Charsets.UTF_8)
                );
                String zipDigest = m.optString("zipDigest");
                // In the ZIP format, bytes 16 to 19 of the end-of-central-directory record hold
                // the central directory's start offset as an unsigned little-endian 32-bit value;
                // it passes through toIntChecked before use as an index.
                int cdOffset = ZipEocdParser.toIntChecked(
                        "cdOffset",
                        ZipEocdParser.readUInt32LE(bundleBytes, ZipEocdParser.findEocdOffset(bundleBytes) + 16)
                );
                byte[] EOCD_SIGNATURE = ZipEocdParser.MAGIC;

                boolean hasSigBlock;
                // A block counts as present only if the MAGIC bytes sit directly before the
                // central directory; an offset smaller than MAGIC's length leaves no room for
                // them.
                if (cdOffset >= EOCD_SIGNATURE.length) {
                    int magicStart = cdOffset - EOCD_SIGNATURE.length;
                    ArraysKt.copyOfRangeToIndexCheck(cdOffset, bundleBytes.length);
                    byte[] preceding = Arrays.copyOfRange(bundleBytes, magicStart, cdOffset);
                    hasSigBlock = Arrays.equals(preceding, EOCD_SIGNATURE);
                } else {
                    hasSigBlock = false;
                }

                byte[] digest;
                if (!hasSigBlock) {
                    // Without a block, the digest covers the file byte for byte.
                    MessageDigest sha = MessageDigest.getInstance("SHA-256");
                    digest = sha.digest(bundleBytes);
                } else {
                    // Hash the zip without the signing block, with the EOCD's cd offset pointing at the block start.
                    ZipLayout layout = ZipEocdParser.parseLayout(bundleBytes);
                    int blockStart = layout.blockStart;
                    MessageDigest sha = MessageDigest.getInstance("SHA-256");
                    // The three updates feed the bytes before the block, then the central
                    // directory, then a patched copy of the EOCD, reproducing the zip as it would
                    // be without the block.
                    sha.update(bundleBytes, 0, blockStart);
                    sha.update(bundleBytes, layout.cdOffset, layout.cdSize);
                    int eocdOffset = layout.eocdOffset;
                    ArraysKt.copyOfRangeToIndexCheck(bundleBytes.length, bundleBytes.length);
                    byte[] eocd = Arrays.copyOfRange(bundleBytes, eocdOffset, bundleBytes.length);
                    // These four bytes write blockStart little-endian into the EOCD's cd-offset
                    // field, because the central directory would start there once the block is
                    // gone; blockStart 0x00012345 becomes 45 23 01 00.
                    eocd[16] = (byte) (blockStart & 255);
                    eocd[17] = (byte) (blockStart >>> 8 & 255);
                    eocd[18] = (byte) (blockStart >>> 16 & 255);
                    eocd[19] = (byte) (blockStart >>> 24 & 255);
                    sha.update(eocd);
                    digest = sha.digest();
                }

                StringBuilder hexBuilder = new StringBuilder();
                hexBuilder.append("");

                // Each of the 32 digest bytes becomes two lowercase hex digits. Formatter prints a
                // Byte for %x as unsigned 8-bit, so -1 gives ff and the string is 64 characters
                // long.
                for (byte b : digest) {
                    hexBuilder.append((CharSequence) String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(b)}, 1)));
                }

                hexBuilder.append("");
                String hex = hexBuilder.toString();
                // A blank zipDigest is rejected outright, and the comparison ignores case, so
                // uppercase hex in the manifest also matches.
                if (StringsKt.isBlank(zipDigest) || !hex.equalsIgnoreCase(zipDigest)) {
                    throw new BundleException("zip digest mismatch");
                }

                String applicationId = readApplicationId(m);
                String packageName = m.optString("packageName");
                // versionCode defaults to 1 when absent, and this value becomes part of the signed
                // payload.
                int versionCode = m.optInt("versionCode", 1);
                String signature = m.optString("signature");

                // applicationId came back trimmed and non-empty, so here packageName and signature
                // decide; all of them feed the signature check.
                if (StringsKt.isBlank(applicationId) || StringsKt.isBlank(packageName) || StringsKt.isBlank(signature)) {
                    throw new BundleException("signing block missing identity");
                }

                // The signature must match the payload built from versionCode, applicationId,
                // packageName and the zipDigest string as written in the manifest, not the
                // recomputed hex that matched it ignoring case.
                if (!BundleKitUtils.verifySignature(BundleKitUtils.loadPublicKey(),
                        BundleKitUtils.buildPayloadBytes(versionCode, applicationId, packageName, zipDigest), signature)) {
                    throw new BundleException("bundle signature invalid");
                }

                String version = m.optString("version", "1.0.0");
                BundleIdentity identity = readIdentity(m, applicationId, version, versionCode, packageName, signature);
                // Staging sits next to targetDir and carries the bundle name plus System.nanoTime,
                // so repeated unpacks of one bundle get distinct folders.
                File staging = new File(
                        targetDir.getParentFile(),
                        ".unpack-" + bundle.getName() + "-" + System.nanoTime()
                );

                try {
                    // Cleared first in case a folder with the same name already exists.
                    FilesKt.deleteRecursively(staging);
                    extractZipFile(bundle, staging);
                    File appDir = findAppDir(staging);
                    File payloadFile = new File(appDir, "payload.zip");
                    if (payloadFile.isFile()) {
                        // A payload.zip in the app folder is expanded into that same folder and
                        // then removed, so it never reaches targetDir.
                        extractPayload(FilesKt.readBytes(payloadFile), appDir);
                        payloadFile.delete();
                    }

                    // targetDir is wiped and recreated only after extraction and findAppDir
                    // succeeded. copyRecursively runs without overwrite, and its error handler
                    // rethrows each IOException as UncheckedIOException, so a failed copy aborts.
                    FilesKt.deleteRecursively(targetDir);
                    targetDir.mkdirs();
                    FilesKt.copyRecursively(appDir, targetDir, false, (f, e) -> { throw new UncheckedIOException(e); });
                } finally {
                    // staging is passed to deleteRecursively both before extraction and here, so this step also
                    // runs when extraction, findAppDir or the copy throws.
                    FilesKt.deleteRecursively(staging);
                }

                // Flags 8 sets neither bit 2 nor bit 4, so the extracted manifest's packageName
                // and applicationId must equal the signing block's values; the returned identity
                // comes from the extracted manifest.
                BundleIdentity verified = verifyAppDir(targetDir, identity.getPackageName(), identity.getApplicationId(), 8);
                return new UnpackedBundle(verified, targetDir);
            } else {
                Errors.illegalState(bundle.getPath(), "bundle not found: ");
                return null;
            }
        }
    }

    /** Extract a zip payload buffer into targetDir (zip-slip safe). */
    public static void extractPayload(byte[] payloadZip, File targetDir) throws IOException {
        // The payload is read from memory as a stream, one entry at a time in stream order; a
        // later entry with the same name truncates and rewrites the earlier file.
        ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(payloadZip));

        try {
            while (true) {
                ZipEntry entry = zin.getNextEntry();
                if (entry == null) {
                    break;
                }

                String name = entry.getName();
                if (!isIgnoredEntry(name)) {
                    // Each output path is resolved to canonical form, so ".." segments and
                    // symlinks are followed before the containment test.
                    File outFile = (new File(targetDir, entry.getName())).getCanonicalFile();
                    String absolutePath = outFile.getPath();
                    // The path must lie under the canonical target plus a separator, or be the
                    // target itself. For target /a/app, entry ../evil.txt resolves to /a/evil.txt
                    // and throws, and /a/app2/x also fails because the prefix is "/a/app/". Files
                    // written before the throw stay on disk.
                    if (!absolutePath.startsWith(targetDir.getCanonicalPath() + File.separator)
                            && !outFile.equals(targetDir.getCanonicalFile())) {
                        throw new IllegalStateException("unsafe zip entry " + entry.getName());
                    }

                    if (entry.isDirectory()) {
                        outFile.mkdirs();
                    } else {
                        // Parent folders are created on demand, so file entries without preceding
                        // directory entries still extract.
                        outFile.getParentFile().mkdirs();
                        FileOutputStream out = new FileOutputStream(outFile);

                        // On failure the stream is closed through closeFinally, keeping the
                        // original exception as the one thrown, and then rethrown; on success it
                        // is closed normally.
                        try {
                            ByteStreamsKt.copyTo(zin, out, 8192);
                        } catch (Throwable failure) {
                            CloseableKt.closeFinally(out, failure);
                            throw failure;
                        }
                        out.close();
                    }
                }

                // closeEntry runs for skipped entries too, advancing past their data.
                zin.closeEntry();
            }
        } catch (Throwable failure) {
            CloseableKt.closeFinally(zin, failure);
            throw failure;
        }
        zin.close();
    }

    /** Extract a zip file into targetDir (skips ignored junk entries). */
    public static void extractZipFile(File zip, File targetDir) throws IOException {
        // targetDir is created up front because its canonical path is the base of every
        // containment check.
        targetDir.mkdirs();
        // Reads the bundle file through ZipFile, not the in-memory bytes, so entries come in
        // central-directory order.
        ZipFile zipFile = new ZipFile(zip);

        try {
            Enumeration entries = zipFile.entries();
            Iterator iter = SequencesKt.asSequence(CollectionsKt.iterator(entries))
                    .iterator();

            while (iter.hasNext()) {
                ZipEntry entry = (ZipEntry) iter.next();
                String name = entry.getName();
                if (!isIgnoredEntry(name)) {
                    File outFile = (new File(targetDir, entry.getName())).getCanonicalFile();
                    String absolutePath = outFile.getPath();
                    // Same containment rule as in extractPayload: the canonical target plus a
                    // separator, or the target itself.
                    if (!absolutePath.startsWith(targetDir.getCanonicalPath() + File.separator)
                            && !outFile.equals(targetDir.getCanonicalFile())) {
                        throw new IllegalStateException("unsafe zip entry " + entry.getName());
                    }

                    if (entry.isDirectory()) {
                        outFile.mkdirs();
                    } else {
                        outFile.getParentFile().mkdirs();
                        InputStream ins = zipFile.getInputStream(entry);

                        // The nested try blocks close the output file, then the entry stream, and
                        // finally the ZipFile, each keeping the first failure as the thrown one.
                        try {
                            FileOutputStream out = new FileOutputStream(outFile);

                            try {
                                ByteStreamsKt.copyTo(ins, out, 8192);
                            } catch (Throwable failure) {
                                CloseableKt.closeFinally(out, failure);
                                throw failure;
                            }
                            out.close();
                        } catch (Throwable failure) {
                            CloseableKt.closeFinally(ins, failure);
                            throw failure;
                        }
                        ins.close();
                    }
                }
            }
        } catch (Throwable failure) {
            CloseableKt.closeFinally(zipFile, failure);
            throw failure;
        }
        zipFile.close();
    }

    /**
     * Verify an already-extracted bundle folder: manifest signature + per-file sha256.
     * Identity fields are verified against the signature.
     * Flag bit 2 skips the packageName check, flag bit 4 skips the applicationId check.
     */
    public static BundleIdentity verifyAppDir(
            File appDir,
            String expectedPackageName,
            String expectedApplicationId,
            int flags
    ) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
            SignatureException, InvalidKeySpecException, JSONException {
        // A check is skipped by nulling its expected value, which the comparisons below treat as
        // accepting any value; flags 6 skips both checks and flags 8 skips neither.
        if ((flags & 2) != 0) {
            expectedPackageName = null;
        }
        if ((flags & 4) != 0) {
            expectedApplicationId = null;
        }
        File manifestFile = new File(appDir, "manifest.json");
        File sigFile = new File(appDir, "manifest.sig");
        // manifest.json and manifest.sig must both exist; a missing manifest goes through
        // Errors.illegalState, while a missing signature throws BundleException.
        if (!manifestFile.isFile()) {
            Errors.illegalState(manifestFile.getPath(), "missing ");
            return null;
        } else if (!sigFile.isFile()) {
            throw new BundleException("missing manifest.sig");
        } else {
            byte[] manifestBytes = FilesKt.readBytes(manifestFile);
            JSONObject m = new JSONObject(new String(manifestBytes, Charsets.UTF_8));
            String applicationId = readApplicationId(m);
            String packageName = m.optString("packageName");
            String version = m.optString("version", "1.0.0");
            int versionCode = m.optInt("versionCode", 1);
            // Whitespace around the signature text, such as a trailing newline, is removed before
            // use.
            String signature = StringsKt.trim(FilesKt.readText(sigFile, Charsets.UTF_8)).toString();

            // applicationId was already required by readApplicationId; version and versionCode
            // fall back to 1.0.0 and 1 and are never rejected.
            if (StringsKt.isBlank(packageName) || StringsKt.isBlank(signature)) {
                throw new BundleException("extracted manifest missing identity");
            } else {
                // Expected values are compared exactly and case-sensitively against the extracted
                // manifest's fields.
                if (expectedPackageName != null && !expectedPackageName.equals(packageName)) {
                    throw new BundleException("packageName mismatch: " + packageName + " != " + expectedPackageName);
                } else {
                    if (expectedApplicationId != null && !expectedApplicationId.equals(applicationId)) {
                        throw new BundleException("applicationId mismatch: " + applicationId + " != " + expectedApplicationId);
                    } else {
                        PublicKey pk = BundleKitUtils.loadPublicKey();

                        // Here the signed digest is the SHA-256 of the raw manifest.json bytes, so
                        // any byte change in the manifest, even whitespace, invalidates the
                        // signature.
                        byte[] sha = MessageDigest.getInstance("SHA-256")
                                .digest(manifestBytes);
                        StringBuilder hexBuilder = new StringBuilder();
                        hexBuilder.append("");

                        for (byte b : sha) {
                            hexBuilder.append((CharSequence) String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(b)}, 1)));
                        }

                        hexBuilder.append("");
                        String zipDigestCheck = hexBuilder.toString();
                        if (!BundleKitUtils.verifySignature(pk,
                                BundleKitUtils.buildPayloadBytes(versionCode, applicationId, packageName, zipDigestCheck),
                                signature)) {
                            throw new BundleException("manifest signature invalid");
                        } else {
                            Map provided = readFileHashes(m);
                            // An empty map, from a missing files object or only blank hashes, is
                            // rejected rather than treated as nothing to check.
                            if (provided.isEmpty()) {
                                throw new BundleException("manifest missing files");
                            } else {

                                // Entries are checked in sorted key order, and the first missing
                                // or mismatching file throws, naming its relative path.
                                for (Map.Entry entry : (Set<Map.Entry>) provided.entrySet()) {
                                    String relPath = (String) entry.getKey();
                                    String expected = (String) entry.getValue();
                                    // Keys are paths relative to appDir.
                                    File file = new File(appDir, relPath);
                                    if (!file.isFile()) {
                                        throw new BundleException("missing listed file " + relPath);
                                    }

                                    // Each listed file is read whole into memory before hashing.
                                    byte[] bytes = FilesKt.readBytes(file);
                                    byte[] digested = MessageDigest.getInstance("SHA-256").digest(bytes);
                                    StringBuilder actualBuilder = new StringBuilder();
                                    actualBuilder.append("");

                                    for (byte b : digested) {
                                        actualBuilder.append((CharSequence) String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(b)}, 1)));
                                    }

                                    actualBuilder.append("");
                                    String actual = actualBuilder.toString();
                                    // Lowercase hex from the loop is compared, ignoring case, with
                                    // the manifest's trimmed value.
                                    if (!actual.equalsIgnoreCase(expected)) {
                                        throw new BundleException("file hash mismatch: " + relPath);
                                    }
                                }

                                // The identity is built only after every listed hash matched, with
                                // name and entry taken from this manifest.
                                return readIdentity(m, applicationId, version, versionCode, packageName, signature);
                            }
                        }
                    }
                }
            }
        }
    }
}
