// Stand-in for the SDK's web link (outside code, not part of this tree): the URL points at this
// machine.
package extra.web.link;

public final class WebLink {
	public static String getUrl() {
		return "http://127.0.0.1/";
	}
}
