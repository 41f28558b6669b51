/*
 * One-argument callback picked by kind. Kind 0 emits an audio recording result to the bridge. Any
 * other kind asks the MCP bridge passed in to describe a tool.
 */
package com.zenlavan.container;

import com.zenlavan.container.bridge.api.MediaHelper;

public final class ToolActionFunction implements kotlin.jvm.functions.Function1 {
    public final int kind;
    public final Object target;
    public final Object payload;

    /**
     * Arguments come in the order target, payload, kind, which differs from the field order.
     */
    public ToolActionFunction(Object target, Object payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final Object invoke(Object p0) {
        switch (kind) {
            case 0:
                com.zenlavan.container.bridge.NativeBridge bridge = (com.zenlavan.container.bridge.NativeBridge) target;
                ContainerConfig settings = (ContainerConfig) payload;
                com.zenlavan.container.bridge.api.AudioRecording recording = (com.zenlavan.container.bridge.api.AudioRecording) p0;
                // The "recordAudioStop" event carries the info built from the config's virtual
                // host and the finished recording.
                bridge.emitEvent(
                        MediaHelper.getTempVideoInfo(
                                settings.getVirtualHost(), recording), "recordAudioStop");
                return kotlin.Unit.INSTANCE;
            default:
                String serverName = (String) target;
                String toolName = (String) payload;
                com.zennenix.ability.mcp.McpWebBridge mcp = (com.zennenix.ability.mcp.McpWebBridge) p0;
                // Here target is the server name and payload is the tool name.
                mcp.describeTool(serverName, toolName);
                return kotlin.Unit.INSTANCE;
        }
    }
}
