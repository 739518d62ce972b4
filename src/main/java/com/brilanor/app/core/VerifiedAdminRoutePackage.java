/*
 * Builds a read-only, calibrated route for one role (0 to 2) of an offer. load returns a package
 * marked verified only when every check passes: a non-blank code for that role, a verified stored
 * binding for that code, complete calibration, and a per-step match between the code's hints, the
 * stored evidence and the menu snapshots. Any failed check gives a package with verified false and
 * empty strings. The query methods all return "" or false on an unverified package. Otherwise they
 * pass the stored pre/post evidence and snapshots to MenuMatcher for the requested step.
 */
package com.brilanor.app.core;

import android.content.Context;

import com.brilanor.app.model.Offer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class VerifiedAdminRoutePackage {
    /**
     * True only for packages built by load after all checks pass; empty() is the only source of
     * false.
     */
    public final boolean verified;
    public final long codeId;
    public final String codeName;
    public final String template;
    public final String pre;
    public final String post;
    public final String snapshots;
    /**
     * Both lists are unmodifiable copies of what UssdTemplate derives from the stored template, so
     * callers cannot change the package's hints.
     */
    public final List<String> preHints;
    public final List<String> postHints;

    /**
     * Null strings become "" here, so the public string fields are never null and the hint lists
     * are computed from the stored template.
     */
    private VerifiedAdminRoutePackage(boolean verified, long codeId, String codeName, String template, String pre, String post, String snapshots) {
        this.verified = verified;
        this.codeId = codeId;
        this.codeName = safe(codeName);
        this.template = safe(template);
        this.pre = safe(pre);
        this.post = safe(post);
        this.snapshots = safe(snapshots);
        preHints = Collections.unmodifiableList(new ArrayList<>(UssdTemplate.hintsBeforeNumber(this.template)));
        postHints = Collections.unmodifiableList(new ArrayList<>(UssdTemplate.hintsAfterNumber(this.template)));
    }

    /**
     * Any role below 0 or above 2 is rejected before the offer is touched, although Offer's
     * accessors would map such an index to the main route.
     */
    public static VerifiedAdminRoutePackage load(Context context, Offer offer, int role) {
        if (context == null || offer == null || role < 0 || role > 2) return empty();
        // The code is trimmed before the binding check, so verification and the stored template
        // both use the trimmed form.
        String template = safe(offer.routeCode(role)).trim();
        if (template.isEmpty()) return empty();
        AdminBeCodeBindingStore bindings = new AdminBeCodeBindingStore(context);
        if (!bindings.verified(offer.id, role, template)) return empty();
        String preEvidence = safe(bindings.pre(offer.id, role));
        String postEvidence = safe(bindings.post(offer.id, role));
        // Snapshots are filtered through MenuMatcher before both the calibration check and the
        // per-step match, so both see the same filtered set.
        String snapshots = MenuMatcher.safaricomSnapshotsOnly(bindings.snapshots(offer.id, role));
        if (!Offer.calibrationComplete(template, preEvidence, postEvidence, snapshots)) return empty();
        if (!packageMatchesRoute(template, preEvidence, postEvidence, snapshots)) return empty();
        // codeId and codeName are read from the binding store only after every check has passed.
        return new VerifiedAdminRoutePackage(true, bindings.codeId(offer.id, role),
                bindings.codeName(offer.id, role), template, preEvidence, postEvidence, snapshots);
    }

    /**
     * A negative step gives "" without calling MenuMatcher.
     */
    public String evidenceForStep(int step) {
        if (!verified || step < 0) return "";
        return MenuMatcher.evidenceForStep(pre, post, step);
    }

    /**
     * Null or blank screen text gives "" without consulting the matcher; otherwise the step's
     * evidence is matched adaptively against the text and snapshots.
     */
    public String currentChoice(String ussd, int step) {
        if (!verified || ussd == null || ussd.trim().isEmpty()) return "";
        return MenuMatcher.currentOptionForEvidenceAdaptive(evidenceForStep(step), ussd, snapshots, step);
    }

    /**
     * True only when a choice was found and MenuMatcher also finds that option number in the same
     * screen text.
     */
    public boolean provesCurrentMenu(String ussd, int step) {
        String current = currentChoice(ussd, step);
        return !current.isEmpty() && MenuMatcher.hasOptionNumber(ussd, current);
    }

    /**
     * An unverified package never proves the target is missing, so callers get false rather than a
     * negative verdict.
     */
    public boolean provesTargetMissing(String ussd, int step) {
        if (!verified) return false;
        return MenuMatcher.calibratedContextProvesTargetMissing(evidenceForStep(step), ussd, snapshots, step);
    }

    /**
     * The expected list puts the hints before the number first and the hints after it next, so
     * index i matches the step numbering of evidenceForStep. For example, hints "1" before and "3"
     * after mean step 0 must choose 1 and step 1 must choose 3. Each step must pass the safety
     * check, name the expected number, have a calibrated snapshot, and show a non-blank label
     * under that number whose signature matches the evidence.
     */
    private static boolean packageMatchesRoute(String template, String preEvidence, String postEvidence, String snapshots) {
        List<String> expected = new ArrayList<>();
        expected.addAll(UssdTemplate.hintsBeforeNumber(template));
        expected.addAll(UssdTemplate.hintsAfterNumber(template));
        // A code that yields no hints has no steps to prove, so it is rejected rather than
        // accepted by an empty loop.
        if (expected.isEmpty()) return false;
        for (int i = 0; i < expected.size(); i++) {
            String evidence = MenuMatcher.evidenceForStep(preEvidence, postEvidence, i);
            if (!MenuMatcher.exactChoiceSafetyV3(evidence)) return false;
            if (!expected.get(i).equals(MenuMatcher.exactChoiceNumber(evidence))) return false;
            String snapshot = MenuMatcher.calibratedSnapshotForEvidence(evidence, snapshots);
            if (snapshot.isEmpty()) return false;
            Map<String, String> options = MenuMatcher.runtimeOptions(snapshot);
            String label = options.get(expected.get(i));
            if (label == null || label.trim().isEmpty()) return false;
            // Both the runtime label and the evidence's choice signature pass through
            // calibrationSignature, so they are compared in the same form.
            if (!MenuMatcher.calibrationSignature(label).equals(MenuMatcher.calibrationSignature(MenuMatcher.exactChoiceSignature(evidence)))) return false;
        }
        return true;
    }

    private static VerifiedAdminRoutePackage empty() {
        return new VerifiedAdminRoutePackage(false, 0, "", "", "", "", "");
    }

    private static String safe(String value) { return value == null ? "" : value; }
}
