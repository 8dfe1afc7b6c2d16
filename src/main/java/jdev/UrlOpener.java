package jdev;

// Opens the game portal page through the platform browser.
final class UrlOpener implements Runnable {
	UrlOpener(Screen owner) {
	}

	public final void run() {
		// Any failure to open the page is swallowed silently, so run() always returns normally.
		try {
			CatMID.instance.platformRequest("http://portal.example/gamecms/go/jpgd");
		} catch (Exception ignored) {
		}
	}
}
