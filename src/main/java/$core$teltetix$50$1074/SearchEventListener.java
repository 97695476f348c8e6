/*
 * Callback contract for search events: single results, per-search result text, completion with
 * query and status, and errors.
 */
package $core$teltetix$50$1074;

/**
 * Search event listener.
 */
public interface SearchEventListener {

	void fireError(int errorCode, String description);
	void fireResult(int index, String result, int upc, String code);
	void fireSearchComplete(int searchId, String query, int statusCode, String statusDescription);
	void fireSearchResult(int searchId, String result);

}
