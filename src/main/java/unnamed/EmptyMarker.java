package unnamed;

import service.api.listener.ScreenListener;

/** The listener MainCanvas hands to the portal; the game expects no callbacks. */
final class EmptyMarker implements ScreenListener {
}
