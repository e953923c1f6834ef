/*
 * Carries JSON messages between a WebView page and native code. Incoming strings are parsed on
 * mainHandler's thread and routed by type: requests and events go to the handler registered for
 * their action, while responses and errors remove entries from the pending map. Outgoing messages
 * are serialized with Gson, embedded in a script and evaluated in the WebView, also on
 * mainHandler. Handlers must be registered before matching messages arrive, because a request for
 * an unregistered action gets an INVALID_ACTION error back.
 */
package com.dratavik.game.bridge;

import com.google.gson.Gson;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebView;

import com.dratavik.game.model.BridgeCode;
import com.dratavik.game.model.BridgeMessage;
import com.dratavik.game.model.BridgeMeta;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * JavaScript ↔ Native Bridge (Android WebView)
 *
 * 流程：
 * 1. JS → Native：handleMessageFromJs() 解析消息，按 action 分发给已注册的 BridgeHandler
 * 2. Native 处理：BridgeHandler.handle() → sendToJs()
 * 3. Native → JS：sendToJs() → evaluateJavascript → _handleMessage / postMessage
 */
public class ComeAppBridge {

    private static final String TAG = "ComeAppBridge";
    public static final String BRIDGE_NAME = "ComeAppBridge";

    private final WebView webView;
    private final Gson gson;
    private final Handler mainHandler;

    /**
     * Keyed by message id; an entry is removed when a response or error names it in meta.replyTo
     * or in its own id.
     */
    private final ConcurrentHashMap<String, Object> pending = new ConcurrentHashMap<>();
    /**
     * Maps an action name to its handler; registering the same action again replaces the earlier
     * handler.
     */
    private final ConcurrentHashMap<String, BridgeHandler> handlers = new ConcurrentHashMap<>();
    /**
     * Keeps ids distinct when several are generated within the same millisecond.
     */
    private final AtomicInteger idSeq = new AtomicInteger(0);

    public ComeAppBridge(WebView webView) {
        this(webView, new Gson(), new Handler(Looper.getMainLooper()));
    }

    public ComeAppBridge(WebView webView, Gson gson, Handler mainHandler) {
        this.webView = webView;
        this.gson = gson;
        this.mainHandler = mainHandler;
    }

    /** 生成消息 ID */
    public String generateId() {
        // The current time in base 36 plus a sequence number; for example, the first call at time
        // 1000 ms gives "n-rs-0", because 1000 = 27*36+28.
        return "n-" + Long.toString(System.currentTimeMillis(), 36) + "-" + idSeq.getAndIncrement();
    }

    /**
     * 处理来自 JS 的消息。
     * post 到主线程处理；null/空串直接忽略。
     */
    public void handleMessageFromJs(final String json) {
        // Blank input is dropped before posting, so no work is queued for it.
        if (json == null || json.trim().isEmpty()) {
            return;
        }
        // Handlers therefore run on mainHandler's thread, not on the thread that called from
        // JavaScript.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    BridgeMessage msg = gson.fromJson(json, BridgeMessage.class);
                    // Gson yields null for a JSON null literal, so that message is skipped.
                    if (msg == null) return;
                    // A missing type makes the switch throw NullPointerException, which the catch
                    // below logs; unknown types do nothing.
                    switch (msg.type) {
                        case "request":
                            // A request without an action is dropped with no reply.
                            if (msg.action != null) {
                                BridgeHandler h = handlers.get(msg.action);
                                if (h != null) {
                                    h.handle(msg, ComeAppBridge.this);
                                } else {
                                    Map<String, Object> error = new HashMap<>();
                                    error.put("code", BridgeCode.INVALID_ACTION.code);
                                    error.put("message", BridgeCode.INVALID_ACTION.toMessage(msg.action));
                                    // The error reply reuses the request id for its meta, and
                                    // carries the code and message both in the payload map and in
                                    // its own fields.
                                    sendToJs(new BridgeMessage("error", null, msg.id, error, new BridgeMeta(msg.id), BridgeCode.INVALID_ACTION.code, BridgeCode.INVALID_ACTION.toMessage(msg.action)));
                                }
                            }
                            break;
                        case "response":
                        case "error":
                            // Both keys are cleared, so a reply that uses either replyTo or id
                            // ends the pending entry.
                            if (msg.meta != null && msg.meta.replyTo != null) {
                                pending.remove(msg.meta.replyTo);
                            }
                            if (msg.id != null) {
                                pending.remove(msg.id);
                            }
                            break;
                        case "event":
                            if (msg.action != null) {
                                BridgeHandler eh = handlers.get(msg.action);
                                // Unlike requests, an event with no registered handler is ignored
                                // without a reply.
                                if (eh != null) eh.handle(msg, ComeAppBridge.this);
                            }
                            break;
                    }
                } catch (Exception e) {
                    // The exception is logged with the raw JSON and swallowed, so one bad message
                    // does not affect later posted messages.
                    Log.w(TAG, "Invalid JSON message from web: " + json, e);
                }
            }
        });
    }

    public void registerHandler(String action, BridgeHandler handler) {
        // ConcurrentHashMap throws on a null action or handler.
        handlers.put(action, handler);
    }

    /**
     * 向 JS 发送消息（原生 → 网页）。
     * 优先调用 window.__ComeAppBridge__._handleMessage，否则 postMessage；脚本在 mainHandler 上执行。
     */
    public void sendToJs(BridgeMessage message) {
        // The JSON is inlined into the script as an object literal, so the page receives an object
        // rather than a string.
        String msgStr = gson.toJson(message);
        if ("guestLogin".equals(message.action)) {
            Log.i(TAG, "sendToJs guestLogin response id=" + message.id);
        }
        // If the page's bridge object is missing, the raw data goes to window.postMessage with
        // target origin '*'.
        final String script =
                "(function() {" +
                        "var data = " + msgStr + ";" +
                        "var msg = new MessageEvent('message', { data: data });" +
                        "if (window.__ComeAppBridge__ && typeof window.__ComeAppBridge__._handleMessage === 'function') {" +
                        "  window.__ComeAppBridge__._handleMessage(msg);" +
                        "} else {" +
                        "  window.postMessage(data, '*');" +
                        "}" +
                "})();";

        // The script is posted even when the caller is already on that thread; the default
        // constructor binds mainHandler to the main looper, where WebView calls belong.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // A null callback means the script's result is discarded.
                webView.evaluateJavascript(script, null);
            }
        });
    }
}
