package kd.sdk.tmc.fcs.extpoint.paymonitor;

/**
 * Extension point of the relationship checks, called when a bill's party has no matching
 * relation. flag is "NotLink" when the party has no related parties at all, else
 * "HasLinkButNotFound"; destObj is null in the counterparty checks.
 */
public interface IRelationShipJob {

    void doExt(String srcObj, String destObj, String flag);
}
