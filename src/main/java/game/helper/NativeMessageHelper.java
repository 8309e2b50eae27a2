/*
 * Forwards every plug-in message to the game's NativeAdManager object through
 * UnityPlayer.UnitySendMessage.
 */
package game.helper;

import com.unity3d.player.UnityPlayer;

public class NativeMessageHelper {
    /** The game object whose scripts receive the plug-in's messages. */
    public static final String GAME_OBJECT = "NativeAdManager";

    public static void SendMessageFromNativeToGame(String method, String message) {
        UnityPlayer.UnitySendMessage(GAME_OBJECT, method, message);
    }
}
