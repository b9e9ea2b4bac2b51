/*
 * Carries a tram event query, with its time range, paging and optional filters, together with the
 * page of matching events it returns.
 */
package art.library.model.devices.colors.controller.RTZ32.types.eventstrolley;

import java.util.ArrayList;
import java.util.List;

/**
 * Query of tram events and its page of events; a null filter does not filter
 */
public class EventTrolleyResult {

	public long timestampfrom;
	public long timestampto;
	/**
	 * limit and offset select the page; events starts as an empty list, not null.
	 */
	public int limit;
	public int offset;
	public int type;
	public Boolean doubleTW;
	public Boolean variablePhase;
	public Boolean waitingPhase;
	public List<String> controllers;
	public Integer demandType;
	public Integer detectorType;
	public Integer direction;
	public Integer directionTw;
	public Integer phaseNumber;
	public Integer plan;
	public Integer taRelation;
	public Integer trolleyGroupStatus;
	public Integer trolleyGroupStatusCounterDirection;
	public Integer trolleyPhaseType;
	public List<EventTrolley> events = new ArrayList<>();
}
