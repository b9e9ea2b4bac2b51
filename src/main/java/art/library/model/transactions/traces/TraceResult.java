package art.library.model.transactions.traces;

import java.util.ArrayList;
import java.util.List;

/**
 * Query of traces and its page of traces
 */
public class TraceResult {

	public long timestampfrom;
	public long timestampto;
	public int limit;
	public int offset;
	public int type;
	public String username;
	public String application;
	public String service;
	public long total;
	public List<Trace> traces = new ArrayList<>();
}
