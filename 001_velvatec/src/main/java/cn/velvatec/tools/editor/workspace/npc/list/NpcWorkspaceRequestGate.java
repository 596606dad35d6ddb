/*
 * Matches server replies to the latest load, save or operation request, so stale replies can be
 * dropped. Ids come from one static counter shared by every gate, so they are positive and do not
 * repeat. Beginning a load or save overwrites any pending one, and a save also records the edit
 * version it started from. Operations use a separate slot.
 */
package cn.velvatec.tools.editor.workspace.npc.list;

import java.util.concurrent.atomic.AtomicLong;

public final class NpcWorkspaceRequestGate {
    private static final AtomicLong IDS = new AtomicLong();

    /**
     * Zero means no load or save is pending; savingEditVersion stays -1 for a load or when nothing
     * is pending.
     */
    private long pendingRequestId;
    private long savingEditVersion = -1L;
    private long pendingOperationId;

    public long beginLoad() {
        return begin(-1L);
    }

    public long beginSave(long editVersion) {
        return begin(editVersion);
    }

    public long beginOperation() {
        long requestId = IDS.incrementAndGet();
        pendingOperationId = requestId;
        return requestId;
    }

    public Decision resolve(long requestId, long currentEditVersion) {
        if (requestId <= 0L || requestId != pendingRequestId) {
            return Decision.IGNORE;
        }
        // A save reply that arrives after further edits gives KEEP_CURRENT_EDITS, e.g. a save
        // begun at version 3 against a current version of 5; equal versions or a load give APPLY.
        Decision decision = savingEditVersion >= 0L && savingEditVersion != currentEditVersion
                ? Decision.KEEP_CURRENT_EDITS : Decision.APPLY;
        invalidateRequest();
        return decision;
    }

    public boolean acceptsSaveResult(long requestId) {
        return requestId > 0L && requestId == pendingRequestId && savingEditVersion >= 0L;
    }

    public boolean failRequest(long requestId) {
        if (requestId <= 0L || requestId != pendingRequestId) return false;
        invalidateRequest();
        return true;
    }

    public boolean resolveOperation(long requestId) {
        if (requestId <= 0L || requestId != pendingOperationId) return false;
        pendingOperationId = 0L;
        return true;
    }

    public boolean savePending() {
        return pendingRequestId > 0L && savingEditVersion >= 0L;
    }

    public void invalidate() {
        invalidateRequest();
        pendingOperationId = 0L;
    }

    public void invalidateLoad() {
        invalidateRequest();
    }

    public boolean invalidateDeletedEntity(int currentEntityId, int deletedEntityId) {
        // State is cleared only when the deleted entity is the one being edited.
        if (deletedEntityId <= 0 || currentEntityId != deletedEntityId) return false;
        invalidate();
        return true;
    }

    private void invalidateRequest() {
        pendingRequestId = 0L;
        savingEditVersion = -1L;
    }

    private long begin(long editVersion) {
        long requestId = IDS.incrementAndGet();
        pendingRequestId = requestId;
        savingEditVersion = editVersion;
        return requestId;
    }

    public enum Decision {
        IGNORE,
        APPLY,
        KEEP_CURRENT_EDITS
    }
}
