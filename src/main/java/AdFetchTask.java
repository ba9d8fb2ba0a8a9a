import java.io.InputStream;

/**
 * Fetches the specified URL on the task thread and passes the response to the
 * owning form.
 */
final class AdFetchTask extends TaskRunner implements AdStreamListener {
	private final String content;
	private final String url;

	public AdFetchTask(BrowserForm controller, String url, String content) {
		super(controller);
		this.url = url;
		this.content = content;
	}

	/**
	 * Runs on the task thread; the response comes back through handleResponse.
	 */
	protected final void doWork() {
		BrowserForm.fetchUrl(owner, this, url, content);
	}

	public final void handleResponse(int responseCode, String contentType, String url, InputStream inputStream) {
		owner.handleResponse(responseCode, contentType, url, inputStream);
	}
}
