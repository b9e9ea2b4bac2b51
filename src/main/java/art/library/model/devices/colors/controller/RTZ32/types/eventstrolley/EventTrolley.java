/*
 * Carries one tram event: its activation time, type and controller, plus optional attributes whose
 * JSON names contain spaces and are mapped through JsonProperty.
 */
package art.library.model.devices.colors.controller.RTZ32.types.eventstrolley;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Tram event of a traffic controller
 */
public class EventTrolley {

	public long activation;
	public int type;
	public String controller;
	/**
	 * Boxed types let an attribute be absent: a missing JSON property stays null instead of
	 * becoming false or 0.
	 */
	@JsonProperty("Trolley double")
	public Boolean doubleTW;
	@JsonProperty("Variable phase")
	public Boolean variablePhase;
	@JsonProperty("Waiting phase")
	public Boolean waitingPhase;
	@JsonProperty("Demand type")
	public Integer demandType;
	@JsonProperty("Inhibition demand type")
	public Integer inhibitionDemandType;
	@JsonProperty("Detector type")
	public Integer detectorType;
	@JsonProperty("Phase number")
	public Integer phaseNumber;
	@JsonProperty("Plan")
	public Integer plan;
	@JsonProperty("TA relation")
	public Integer taRelation;
	@JsonProperty("Trolley group status")
	public Integer trolleyGroupStatus;
	@JsonProperty("Trolley group status contravia")
	public Integer trolleyGroupStatusCounterDirection;
	@JsonProperty("Trolley phase type")
	public Integer trolleyPhaseType;
}
