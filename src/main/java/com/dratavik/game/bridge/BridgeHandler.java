/*
 * Callback that handles one bridge action and replies through the given bridge.
 */
package com.dratavik.game.bridge;

import com.dratavik.game.model.BridgeMessage;

public interface BridgeHandler {
    void handle(BridgeMessage request, ComeAppBridge bridge);
}
