/*
 * Builds, once at class load, a fixed table of permission scopes keyed by id in declaration order.
 * Each scope holds a level, a resolver built from its own int code, a dialog title and message, a
 * match mode, and a map from API name to a more specific title and message pair. Callers look
 * scopes up by id in the static map, and fall back to the scope-wide texts when an API has no
 * entry.
 */
package com.zenlavan.container.security;

import com.zenlavan.bundlekit.PermissionResolver;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.Pair;

public abstract class PermissionRegistry {

    public static final Map<String, PermissionScope> scopes;

    static {
        // Camera prompt texts per API: each key is an API name and each value a title and message
        // pair. chooseImage also appears in the album map, so one API can lead to prompts from two
        // scopes.
        Map bMap1 = kotlin.collections.MapsKt.mapOf(new Pair[]{new Pair("chooseImage", new Pair("开启相机权限", "你还没有开启相机权限，开启后即可拍照")), new Pair("scanCode", new Pair("开启相机权限", "你还没有开启相机权限，开启后即可扫码")), new Pair("recordVideo", new Pair("开启相机权限", "你还没有开启相机权限，开启后即可录制视频"))});
        
        // Album prompt texts per API, in the same key and value form as the camera map.
        Map bMap2 = kotlin.collections.MapsKt.mapOf(new Pair[]{new Pair("chooseImage", new Pair("开启相册权限", "你还没有开启相册权限，开启后即可选择图片")), new Pair("chooseVideo", new Pair("开启相册权限", "你还没有开启相册权限，开启后即可选择视频")), new Pair("saveImage", new Pair("开启相册权限", "你还没有开启相册权限，开启后即可保存图片")), new Pair("resolveMedia", new Pair("开启相册权限", "你还没有开启相册权限，开启后即可显示本机照片")), new Pair("listVideo", new Pair("开启相册权限", "你还没有开启相册权限，开启后即可查看手机里的视频"))});

        // Scopes with no per-API prompt texts pass an empty map; location and contact need any one of
        // their permissions. The NORMAL and NONE scopes have messages stating that no runtime grant is needed.
        Iterable mapCapacity = kotlin.collections.CollectionsKt.listOf(new PermissionScope[]{
            new PermissionScope("camera", PermissionLevel.DANGEROUS, new PermissionResolver(6), "开启相机权限", "你还没有开启相机权限，开启后即可拍照或扫码", PermissionMatchMode.ALL, bMap1),
            new PermissionScope("flashlight", PermissionLevel.DANGEROUS, new PermissionResolver(9), "开启相机权限", "你还没有开启相机权限，开启后即可使用手电筒", PermissionMatchMode.ALL, Collections.emptyMap()),
            new PermissionScope("album", PermissionLevel.DANGEROUS, new PermissionResolver(10), "开启相册权限", "你还没有开启相册权限，开启后即可选择或保存图片", PermissionMatchMode.ALL, bMap2),
            new PermissionScope("location", PermissionLevel.DANGEROUS, new PermissionResolver(11), "开启定位权限", "你还没有开启定位权限，开启后即可获取当前位置", PermissionMatchMode.ANY, Collections.emptyMap()),
            new PermissionScope("contact", PermissionLevel.DANGEROUS, new PermissionResolver(12), "开启通讯录权限", "你还没有开启通讯录权限，开启后即可选择或添加联系人", PermissionMatchMode.ANY, Collections.emptyMap()),
            new PermissionScope("bluetooth", PermissionLevel.DANGEROUS, new PermissionResolver(13), "开启蓝牙权限", "你还没有开启蓝牙权限，开启后即可扫描或连接蓝牙设备", PermissionMatchMode.ALL, Collections.emptyMap()),
            new PermissionScope("record", PermissionLevel.DANGEROUS, new PermissionResolver(14), "开启麦克风权限", "你还没有开启麦克风权限，开启后即可录音", PermissionMatchMode.ALL, Collections.singletonMap("recordAudio", new Pair("开启麦克风权限", "你还没有开启麦克风权限，开启后即可录音"))),
            new PermissionScope("network", PermissionLevel.NORMAL, new PermissionResolver(15), "网络访问", "网络属于普通权限，安装后即可使用，无需运行时授权。", PermissionMatchMode.ALL, Collections.emptyMap()),
            new PermissionScope("haptic", PermissionLevel.NORMAL, new PermissionResolver(16), "振动", "振动属于普通权限，安装后即可使用。", PermissionMatchMode.ALL, Collections.emptyMap()),
            new PermissionScope("storage.local", PermissionLevel.NONE, new PermissionResolver(7), "本地存储", "仅写入应用私有目录，不需要系统动态权限。", PermissionMatchMode.ALL, Collections.emptyMap()),
            new PermissionScope("sensor", PermissionLevel.NONE, new PermissionResolver(8), "传感器", "读取加速度等传感器不需要系统动态权限。", PermissionMatchMode.ALL, Collections.emptyMap())
        });

        // Sizes the map so eleven scopes fit without a rehash: Kotlin's mapCapacity turns 11 into
        // 15, and the floor below raises that to 16.
        int mapCapacity2 = kotlin.collections.MapsKt.mapCapacity(kotlin.collections.CollectionsKt.collectionSizeOrDefault(mapCapacity, 10));
        int initCapacity = mapCapacity2 >= 16 ? mapCapacity2 : 16;
        LinkedHashMap linkedMap = new LinkedHashMap(initCapacity);
        // Index the scopes by id, keeping declaration order
        Iterator iterator = mapCapacity.iterator();
        while (iterator.hasNext()) {
            Object obj = iterator.next();
            PermissionScope scope = (PermissionScope) obj;
            // put with an id that already exists would replace the earlier scope but keep its
            // first position; the ids above are all distinct.
            linkedMap.put(scope.getId(), obj);
        }
        // The field exposes the mutable LinkedHashMap itself, so any write to it changes the table
        // for every reader.
        scopes = linkedMap;
    }
}
