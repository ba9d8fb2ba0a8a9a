import java.io.InputStream;

/**
 * Fetches the specified URL on the task thread and passes the response to the
 * owning form.
 */
final class AdFetchTask extends TaskRunner implements AdStreamListener {
	private final String requestTarget;
	private final String url;

	public AdFetchTask(BrowserForm controller, String url, String target) {
		super(controller);
		this.url = url;
		this.requestTarget = target;
	}

	protected final void doWork() {
		BrowserForm.fetchUrl(owner, this, url, requestTarget);
	}

	public final void handleResponse(int responseCode, String on, String contentType, InputStream inputStream) {
		owner.handleResponse(responseCode, on, contentType, inputStream);
	}
}
