// Stand-in for the SDK's portal listener interface (outside code, not part of this tree). The game
// calls none of its methods.
package service.api.listener;

public interface ScreenListener {
}
