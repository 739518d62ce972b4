/*
 * Records millisecond checkpoints for one USSD purchase in a private SharedPreferences file and
 * turns them into a readable timing report. intakePrearm, reached directly or through prearm or
 * begin with a new id, wipes the file and makes that id the owner. Every other recorder does
 * nothing unless owns() matches the stored id. Keys have three scopes: transaction-wide wake and
 * display stamps, per-dial-attempt stamps cleared by begin, and per-menu-action stamps cleared
 * whenever a new action is prepared. summary() reads the keys back and prints each interval as
 * milliseconds or "waiting".
 */
package com.brilanor.app.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

/** Per-transaction USSD timing proof. */
public final class UssdSpeedDiagnostics {
    /**
     * One preferences file holds a single transaction's record, so starting a new id overwrites
     * the previous one.
     */
    private static final String PREF = "ussd_speed_diagnostics_v369";
    /**
     * Application context, kept so summary() can build a UssdCodePerformanceStore.
     */
    private final Context app;
    private final SharedPreferences prefs;
    public UssdSpeedDiagnostics(Context c) { app=c.getApplicationContext(); prefs=app.getSharedPreferences(PREF,Context.MODE_PRIVATE); }

    /**
     * The whole file is cleared, including the previous transaction's slowest-action and hot-total
     * keys. SMS-detected and pre-arm share one clock reading, so the intake-to-pre-arm line reads
     * 0 ms for a record started here. Non-positive ids are ignored.
     */
    public void intakePrearm(long id, long paymentWallClockUtcMs, long preparedIntakeElapsedNs) {
        if (id <= 0) return;
        long now=elapsed();
        prefs.edit().clear().putLong("transaction_id",id).putLong("payment_wall_at",paymentWallClockUtcMs)
                .putLong("sms_detected_e",now).putLong("prearm_e",now).putInt("dial_attempt",0).apply();
    }

    /**
     * When a different transaction, or none, owns the file, this starts a fresh record. Otherwise
     * it writes prearm_e only if no positive value is stored, so repeat calls keep the earliest
     * time.
     */
    public void prearm(long id, long paymentWallClockUtcMs, long preparedIntakeElapsedNs) {
        if (id <= 0) return;
        if (!owns(id)) {
            intakePrearm(id,paymentWallClockUtcMs,preparedIntakeElapsedNs);
            return;
        }
        if (prefs.getLong("prearm_e",0) <= 0) prefs.edit().putLong("prearm_e",elapsed()).apply();
    }

    /**
     * Through putFirst, only the first claim for the owned transaction is kept.
     */
    public void queueClaimed(long id, long elapsedRealtimeNow) { putFirst(id,"queue_claimed_e",elapsed()); }

    /**
     * Null becomes an empty string, which summary() treats as "no opening code" and skips the
     * per-code profile.
     */
    public void openingCode(long id, String code) {
        if (!owns(id)) return;
        prefs.edit().putString("opening_code",code==null?"":code.trim()).apply();
    }

    public void cpuWakeAcquired(long id, long elapsedRealtimeNow) { putFirst(id,"cpu_wake_e",elapsed()); }

    public void wakeRequested(long id, long elapsedRealtimeNow) { putFirst(id,"wake_requested_e",elapsed()); }

    /**
     * latest_interactive_e moves on each call while first_interactive_e keeps the first. begin()
     * copies the latest one, so each dial attempt is measured from its own most recent interactive
     * display.
     */
    public void displayInteractive(long id, long elapsedRealtimeNow) {
        if (!owns(id)) return;
        long now=elapsed();
        SharedPreferences.Editor e=prefs.edit().putLong("latest_interactive_e",now);
        if (prefs.getLong("first_interactive_e",0)<=0) e.putLong("first_interactive_e",now);
        e.apply();
    }

    /**
     * Starting a dial attempt for an unknown id first creates a fresh record. After apply() the
     * in-memory values update at once, so the read below sees 0 and the attempt becomes 1. A
     * second begin gives 2 and drops menu, action, send, worst-action and hot-total keys. Wake,
     * display and pre-arm stamps survive.
     */
    public void begin(long id, long paymentWallClockUtcMs, long preparedIntakeElapsedNs) {
        if (id<=0) return;
        if(!owns(id)) intakePrearm(id,paymentWallClockUtcMs,preparedIntakeElapsedNs);
        // A negative stored count is clamped to 0 before incrementing.
        int attempt=Math.max(0,prefs.getInt("dial_attempt",0))+1;
        long now=elapsed();
        SharedPreferences.Editor e=prefs.edit().putInt("dial_attempt",attempt).putLong("dial_e",now)
                .putLong("attempt_interactive_e",prefs.getLong("latest_interactive_e",0));
        clearAttemptFields(e); e.apply();
    }

    public void firstMenu(long id, long elapsedRealtimeNow) {
        firstMenuElapsed(id,elapsed());
    }

    /**
     * The supplied value must use the same time base as elapsed(), milliseconds since boot,
     * because summary() subtracts it from dial_e.
     */
    public void firstMenuElapsed(long id, long elapsedRealtimeMsAtObservation) {
        putFirst(id,"first_menu_e",elapsedRealtimeMsAtObservation);
    }

    public void calibrationConfirmed(long id, long elapsedRealtimeNow) {
        calibrationConfirmedElapsed(id,elapsed());
    }

    /**
     * first_calibration_e keeps the earliest confirmation for the attempt. current_calibration_e
     * follows the latest one and is what the next prepared action snapshots.
     */
    public void calibrationConfirmedElapsed(long id, long elapsedRealtimeMsAtObservation) {
        if (!owns(id)) return;
        putFirst(id,"first_calibration_e",elapsedRealtimeMsAtObservation);
        prefs.edit().putLong("current_calibration_e",elapsedRealtimeMsAtObservation).apply();
    }
    /** Starts one menu-action proof and clears the previous action's checkpoints. */
    public void actionPrepared(long id) { actionPreparedElapsed(id,elapsed()); }

    /**
     * Each prepared action gets the next sequence number and a snapshot of the current calibration
     * time. Its checkpoint keys are removed so the putFirst-based recorders below can stamp them
     * again for this action. Attempt-wide first_* keys are left alone.
     */
    public void actionPreparedElapsed(long id, long elapsedRealtimeMsAtObservation) {
        if(!owns(id)) return;
        int seq=Math.max(0,prefs.getInt("action_seq",0))+1;
        prefs.edit().putInt("action_seq",seq).putLong("action_prepared_e",elapsedRealtimeMsAtObservation)
                .putLong("action_calibration_e",prefs.getLong("current_calibration_e",0))
                .remove("input_visible_e").remove("direct_set_e").remove("text_ack_e")
                .remove("fresh_tree_e").remove("fresh_tree_source")
                .remove("readback1_e").remove("reply_verified_e").remove("action_send_e").apply();
    }

    public void inputVisible(long id) { inputVisibleElapsed(id,elapsed()); }

    /**
     * This and the similar one-line recorders below keep only the first stamp per action, because
     * actionPreparedElapsed removes these keys between actions.
     */
    public void inputVisibleElapsed(long id, long elapsedRealtimeMsAtObservation) { putFirst(id,"input_visible_e",elapsedRealtimeMsAtObservation); }

    public void directSetRequested(long id) { directSetRequestedElapsed(id,elapsed()); }

    public void directSetRequestedElapsed(long id, long elapsedRealtimeMsAtObservation) { putFirst(id,"direct_set_e",elapsedRealtimeMsAtObservation); }

    public void textChangedAck(long id) { textChangedAckElapsed(id,elapsed()); }

    public void textChangedAckElapsed(long id, long elapsedRealtimeMsAtObservation) { putFirst(id,"text_ack_e",elapsedRealtimeMsAtObservation); }

    public void freshTreeProof(long id, String source) { freshTreeProofElapsed(id,source,elapsed()); }

    /**
     * Written at most once per action, along with its trimmed source label. A single editor is
     * used rather than putFirst so the time and the label are stored together.
     */
    public void freshTreeProofElapsed(long id, String source, long elapsedRealtimeMsAtObservation) {
        if(!owns(id)||prefs.getLong("fresh_tree_e",0)>0) return;
        prefs.edit().putLong("fresh_tree_e",elapsedRealtimeMsAtObservation)
                .putString("fresh_tree_source",source==null?"":source.trim()).apply();
    }

    public void readback1(long id) { readback1Elapsed(id,elapsed()); }

    public void readback1Elapsed(long id, long elapsedRealtimeMsAtObservation) { putFirst(id,"readback1_e",elapsedRealtimeMsAtObservation); }

    public void replyVerified(long id, long elapsedRealtimeNow) { replyVerifiedElapsed(id,elapsed()); }

    /**
     * The attempt-wide first stamp is kept and the per-action stamp is overwritten. Then the
     * slowest-action record is re-evaluated from the stored checkpoints.
     */
    public void replyVerifiedElapsed(long id, long elapsedRealtimeMsAtObservation) {
        if(!owns(id)) return;
        putFirst(id,"first_reply_verified_e",elapsedRealtimeMsAtObservation);
        prefs.edit().putLong("reply_verified_e",elapsedRealtimeMsAtObservation).apply();
        captureWorstVerifiedAction(id,elapsedRealtimeMsAtObservation);
    }

    public void menuSend(long id, long elapsedRealtimeNow) { menuSendElapsed(id,elapsed()); }

    /**
     * first_send_e is kept for the attempt. last_send_e and action_send_e follow every send.
     */
    public void menuSendElapsed(long id, long elapsedRealtimeMsAtObservation) {
        if (!owns(id)) return;
        SharedPreferences.Editor e=prefs.edit();
        if(prefs.getLong("first_send_e",0)<=0) e.putLong("first_send_e",elapsedRealtimeMsAtObservation);
        e.putLong("last_send_e",elapsedRealtimeMsAtObservation);
        e.putLong("action_send_e",elapsedRealtimeMsAtObservation).apply();
    }

    public void nextMenu(long id, long elapsedRealtimeNow) { nextMenuElapsed(id,elapsed()); }

    public void nextMenuElapsed(long id, long elapsedRealtimeMsAtObservation) {
        if (!owns(id)) return;
        SharedPreferences.Editor e=prefs.edit();
        if(prefs.getLong("first_next_menu_e",0)<=0) e.putLong("first_next_menu_e",elapsedRealtimeMsAtObservation);
        e.putLong("last_next_menu_e",elapsedRealtimeMsAtObservation).apply();
    }
    /** Persists a batch of action checkpoints in a single edit. Only positive
     * checkpoint values are written. */
    public void recordHotPathBatch(long id,long opening,long calibration,long prepared,
            long inputVisible,long direct,long ack,long firstObserved,String firstObservedSource,
            long exactReadback,long verified,long send,long nextMenu) {
        // Every check below reads preferences as they were before this batch, since nothing is
        // applied until the end. Unlike the single-event recorders, the action checkpoints here
        // overwrite rather than keep the first value.
        if(!owns(id)) return;
        SharedPreferences.Editor e=prefs.edit();
        if(opening>0&&prefs.getLong("first_menu_e",0)<=0) e.putLong("first_menu_e",opening);
        // A calibration value that is negative or zero leaves the stored calibration keys
        // untouched.
        int calibrationMode=calibration<0?-1:(calibration==0?0:1);
        if(calibrationMode>0){
            if(prefs.getLong("first_calibration_e",0)<=0) e.putLong("first_calibration_e",calibration);
            e.putLong("current_calibration_e",calibration);
        }
        // The sequence number advances only when this batch prepares a new action. Otherwise a
        // worst-action record names the action already in progress.
        int seq=prefs.getInt("action_seq",0);
        // The removals mirror actionPreparedElapsed. Within one editor, a later put on the same
        // key replaces its earlier removal, so positive checkpoints from this same batch still
        // survive.
        if(prepared>0){
            seq++;
            e.putInt("action_seq",seq).putLong("action_prepared_e",prepared)
                    .putLong("action_calibration_e",calibrationMode>0?calibration:prefs.getLong("current_calibration_e",0))
                    .remove("input_visible_e").remove("direct_set_e").remove("text_ack_e")
                    .remove("fresh_tree_e").remove("fresh_tree_source")
                    .remove("readback1_e").remove("reply_verified_e").remove("action_send_e");
        }
        if(inputVisible>0) e.putLong("input_visible_e",inputVisible);
        if(direct>0) e.putLong("direct_set_e",direct);
        if(ack>0) e.putLong("text_ack_e",ack);
        if(firstObserved>0){
            e.putLong("fresh_tree_e",firstObserved).putString("fresh_tree_source",
                    firstObservedSource==null?"":firstObservedSource.trim());
        }
        int readbackMode=exactReadback<0?-1:(exactReadback==0?0:1);
        if(readbackMode>0) e.putLong("readback1_e",exactReadback);
        // The slowest-action check runs only when this batch also carries the prepared time. The
        // ">=" against a default of -1 means the first verified action always records, and a later
        // action of equal length replaces it.
        if(verified>0){
            if(prefs.getLong("first_reply_verified_e",0)<=0) e.putLong("first_reply_verified_e",verified);
            e.putLong("reply_verified_e",verified);
            // Record this action as the slowest so far and name its longest checkpoint gap.
            if(prepared>0&&verified>=prepared){
                long verifiedDelta=verified-prepared;
                if(verifiedDelta>=prefs.getLong("worst_action_ms",-1)){
                    // Six segments: prepared to field visible, visible to direct write, then
                    // direct write to ACK, to fresh proof and to readback, and finally readback
                    // (or fresh proof when readback is not positive) to verified. Example:
                    // prepared 1000, visible 1100, direct 1150, ack 1180, fresh 1400, readback 0,
                    // verified 1450. The segments are 100, 50, 30 and 250, readback is skipped,
                    // and the last is 50. The bottleneck is the fresh-proof wait at 250 ms out of
                    // 450 ms.
                    long[] starts={prepared,inputVisible,direct,direct,direct,readbackMode>0?exactReadback:firstObserved};
                    long[] ends={inputVisible,direct,ack,firstObserved,exactReadback,verified};
                    String[] labels={"waiting for reply field","waiting to issue direct write",
                            "waiting for Android text-change ACK","waiting for fresh carrier proof",
                            "waiting for exact field readback","final verification gate"};
                    String bottleneck="unclassified controller wait"; long bottleneckMs=-1;
                    for(int i=0;i<starts.length;i++){
                        // A segment counts only if both ends are positive and ordered. Because the
                        // comparison is strict, the earlier label wins a tie.
                        if(starts[i]>0&&ends[i]>0&&ends[i]>=starts[i]){
                            long duration=ends[i]-starts[i];
                            if(duration>bottleneckMs){ bottleneck=labels[i]; bottleneckMs=duration; }
                        }
                    }
                    // With no usable segment, the whole prepared-to-verified time is reported as
                    // unclassified.
                    if(bottleneckMs<0){ bottleneck="unclassified controller wait"; bottleneckMs=verifiedDelta; }
                    e.putLong("worst_action_ms",verifiedDelta).putInt("worst_action_seq",seq)
                            .putString("worst_action_bottleneck",bottleneck)
                            .putLong("worst_action_bottleneck_ms",bottleneckMs);
                }
            }
        }
        if(send>0){
            if(prefs.getLong("first_send_e",0)<=0) e.putLong("first_send_e",send);
            e.putLong("last_send_e",send).putLong("action_send_e",send);
            // The hot total adds send minus prepared for each batch that holds both, so actions of
            // 300 and 450 ms give a total of 750 ms over a count of 2. summary() marks the total
            // PASS when it is below 2000.
            if (prepared>0&&send>=prepared){
                long total=Math.max(0,prefs.getLong("app_hot_action_total_ms",0))+(send-prepared);
                int count=Math.max(0,prefs.getInt("app_hot_action_count",0))+1;
                e.putLong("app_hot_action_total_ms",total).putInt("app_hot_action_count",count);
            }
        }
        if(nextMenu>0){
            if(prefs.getLong("first_next_menu_e",0)<=0) e.putLong("first_next_menu_e",nextMenu);
            e.putLong("last_next_menu_e",nextMenu);
        }
        e.apply();
    }

    /**
     * This and confirmed() overwrite on each call, so the latest submit and confirmation times are
     * the ones reported.
     */
    public void submitted(long id, long elapsedRealtimeNow) {
        if (!owns(id)) return;
        prefs.edit().putLong("submitted_e",elapsed()).apply();
    }

    public void confirmed(long id, long elapsedRealtimeNow) {
        if (!owns(id)) return;
        prefs.edit().putLong("confirmed_e",elapsed()).apply();
    }

    /**
     * Attempt lines use the first_* stamps, while the last action's detail comes from
     * appendActionBreakdown. Each interval is printed via append().
     */
    public String summary() {
        long id=prefs.getLong("transaction_id",0);
        if (id<=0) return "No measured purchase yet. Complete one purchase to record actual phone timings.";
        long sms=prefs.getLong("sms_detected_e",0), pre=prefs.getLong("prearm_e",0), claimed=prefs.getLong("queue_claimed_e",0), cpu=prefs.getLong("cpu_wake_e",0), wake=prefs.getLong("wake_requested_e",0), interactive=prefs.getLong("first_interactive_e",0), latestTurn=prefs.getLong("attempt_interactive_e",0), dial=prefs.getLong("dial_e",0), menu=prefs.getLong("first_menu_e",0), cal=prefs.getLong("first_calibration_e",0), verified=prefs.getLong("first_reply_verified_e",0), send=prefs.getLong("first_send_e",0), next=prefs.getLong("first_next_menu_e",0), submitted=prefs.getLong("submitted_e",0), confirmed=prefs.getLong("confirmed_e",0);
        int dialAttempt=prefs.getInt("dial_attempt",0);
        StringBuilder b=new StringBuilder("Transaction #").append(id);
        if (dialAttempt>0) b.append(" · dial attempt ").append(dialAttempt);
        append(b,"Payment intake → transaction pre-armed",sms,pre);
        append(b,"Pre-arm → queue claimed",pre,claimed);
        append(b,"Pre-arm → CPU wake acquired",pre,cpu);
        // The wake lines appear only when a screen wake was requested, measured from CPU wake or,
        // if that is missing, from pre-arm.
        if (wake>0) { append(b,"CPU wake → screen wake requested",cpu>0?cpu:pre,wake); append(b,"Screen wake → first display interactive",wake,interactive); }
        // Falls back to pre-arm when no interactive display was seen before this attempt.
        append(b,"Display ready for this attempt → dial",latestTurn>0?latestTurn:pre,dial);
        append(b,"Dial → first menu",dial,menu);
        append(b,"First menu → calibration confirmed",menu,cal);
        append(b,"Calibration confirmed → first reply verified",cal,verified);
        append(b,"First reply verified → first Send",verified,send);
        append(b,"First Send → next menu",send,next);
        append(b,"First menu → final submit",menu,submitted);
        append(b,"Final submit → Safaricom SMS",submitted,confirmed);
        appendActionBreakdown(b);
        // Defaults of -1 and 0 leave the total line out until at least one send with a prepared
        // time has been recorded in this attempt.
        long hotTotal=prefs.getLong("app_hot_action_total_ms",-1); int hotCount=prefs.getInt("app_hot_action_count",0);
        if(hotTotal>=0&&hotCount>0) b.append("\nVerified app-controlled action total: ").append(hotTotal).append(" ms across ").append(hotCount).append(" actions — <2000 ms target: ").append(hotTotal<2000?"PASS":"NOT MET");
        b.append("\nEnd-to-end <2 s still depends on Safaricom/carrier menu response time; safety gates are never skipped");
        b.append("\nHot lane: immediate queue claim + immediate controller signal + one direct field write");
        b.append("\nAccessibility scheduling: temporary DISPLAY-priority boost during the verified USSD session");
        b.append("\nHot-path diagnostic persistence: transaction-quiet until final Send");
        b.append("\nExact event proof: pre-armed before ACTION_SET_TEXT");
        String code=prefs.getString("opening_code","");
        // Shown only when an opening code was stored for this transaction.
        if(!code.isEmpty()) b.append("\nPer-code learned profile: ").append(new UssdCodePerformanceStore(app).summary(code));
        return b.toString();
    }

    /**
     * Covers only the most recent action, because each new action clears these keys. It prints
     * nothing until an action has been prepared.
     */
    private void appendActionBreakdown(StringBuilder b) {
        int seq=prefs.getInt("action_seq",0);
        long prepared=prefs.getLong("action_prepared_e",0), cal=prefs.getLong("action_calibration_e",0), visible=prefs.getLong("input_visible_e",0), direct=prefs.getLong("direct_set_e",0), ack=prefs.getLong("text_ack_e",0), freshTree=prefs.getLong("fresh_tree_e",0);
        String freshSource=prefs.getString("fresh_tree_source","");
        long readback=prefs.getLong("readback1_e",0), verified=prefs.getLong("reply_verified_e",0), send=prefs.getLong("action_send_e",0);
        if(seq<=0||prepared<=0) return;
        b.append('\n').append("Last action #").append(seq).append(" breakdown:");
        append(b,"  Calibration → action prepared",cal,prepared);
        append(b,"  Action prepared → reply field visible",prepared,visible);
        append(b,"  Reply field → direct write requested",visible,direct);
        append(b,"  Direct write → text-change ACK",direct,ack);
        append(b,"  Direct write → first fresh carrier proof",direct,freshTree);
        // The source label is added to the end of the fresh-proof line.
        if(freshTree>0&&!freshSource.isEmpty()) b.append(" [").append(freshSource).append(']');
        append(b,"  Direct write → first exact readback",direct,readback);
        append(b,"  Action prepared → reply verified",prepared,verified);
        append(b,"  Reply verified → Send",verified,send);
        long worst=prefs.getLong("worst_action_ms",-1);
        // The bottleneck part is added only when a label and a non-negative duration were stored.
        if(worst>=0){ b.append('\n').append("Slowest verified action: #").append(prefs.getInt("worst_action_seq",0)).append(" = ").append(worst).append(" ms"); String worstBottleneck=prefs.getString("worst_action_bottleneck",""); long worstBottleneckMs=prefs.getLong("worst_action_bottleneck_ms",-1); if(!worstBottleneck.isEmpty()&&worstBottleneckMs>=0) b.append("; bottleneck=").append(worstBottleneck).append(" (").append(worstBottleneckMs).append(" ms)"); }
    }

    /**
     * Same segment rules as the batch path, but built from stored checkpoints and the current
     * action_seq. It gives up when no action was prepared, when verification came before
     * preparation, or when this action is faster than the recorded worst.
     */
    private void captureWorstVerifiedAction(long id,long verified) {
        if(!owns(id)) return;
        long prepared=prefs.getLong("action_prepared_e",0); if(prepared<=0||verified<prepared) return;
        long delta=verified-prepared; if(delta<prefs.getLong("worst_action_ms",-1)) return;
        long visible=prefs.getLong("input_visible_e",0),direct=prefs.getLong("direct_set_e",0),ack=prefs.getLong("text_ack_e",0),fresh=prefs.getLong("fresh_tree_e",0),readback=prefs.getLong("readback1_e",0);
        long[] starts={prepared,visible,direct,direct,direct,readback>0?readback:fresh}, ends={visible,direct,ack,fresh,readback,verified}; String[] labels={"waiting for reply field","waiting to issue direct write","waiting for Android text-change ACK","waiting for fresh carrier proof","waiting for exact field readback","final verification gate"}; String bottleneck="unclassified controller wait"; long bottleneckMs=-1;
        for(int i=0;i<starts.length;i++) if(starts[i]>0&&ends[i]>0&&ends[i]>=starts[i]){long d=ends[i]-starts[i]; if(d>bottleneckMs){bottleneckMs=d; bottleneck=labels[i];}}
        if(bottleneckMs<0) bottleneckMs=delta;
        prefs.edit().putLong("worst_action_ms",delta).putInt("worst_action_seq",prefs.getInt("action_seq",0)).putString("worst_action_bottleneck",bottleneck).putLong("worst_action_bottleneck_ms",bottleneckMs).apply();
    }

    /**
     * Writes only for the owning transaction, only positive times, and only when the key holds no
     * positive value yet.
     */
    private void putFirst(long id, String key, long value) {
        if (!owns(id) || value<=0 || prefs.getLong(key,0)>0) return;
        prefs.edit().putLong(key,value).apply();
    }
    /**
     * A non-positive id never matches, even while no transaction is stored.
     */
    private boolean owns(long id){return id>0&&prefs.getLong("transaction_id",0)==id;}
    /**
     * Milliseconds since boot, including deep sleep, so intervals stay valid when the wall clock
     * changes.
     */
    private static long elapsed(){return SystemClock.elapsedRealtime();}
    /**
     * For example, from 1000 and to 1450 prints "450 ms". A missing end or a to earlier than from
     * prints "waiting".
     */
    private static void append(StringBuilder b,String label,long from,long to){b.append('\n').append(label).append(": ");if(from<=0||to<=0||to<from)b.append("waiting");else b.append(to-from).append(" ms");}
    /**
     * Keys left out here, such as transaction id, payment time, pre-arm, queue, wake, display,
     * opening code and dial attempt, persist across dial attempts of one transaction.
     */
    private static void clearAttemptFields(SharedPreferences.Editor e){String[] keys={"first_menu_e","first_calibration_e","current_calibration_e","first_reply_verified_e","first_send_e","last_send_e","first_next_menu_e","last_next_menu_e","submitted_e","confirmed_e","action_seq","action_prepared_e","action_calibration_e","input_visible_e","direct_set_e","text_ack_e","fresh_tree_e","fresh_tree_source","readback1_e","reply_verified_e","action_send_e","worst_action_ms","worst_action_seq","worst_action_bottleneck","worst_action_bottleneck_ms","app_hot_action_total_ms","app_hot_action_count"};for(String k:keys)e.remove(k);}
}
