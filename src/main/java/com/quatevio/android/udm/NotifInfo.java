package com.quatevio.android.udm;

/** This class is used to store information about each type of notification we
 *  might show. */

public class NotifInfo {
    public String _title;
    public String _text;
    public String _tipText;
    public boolean _requiresAlexa;
    public boolean _requiresAddOn;

    /** If set, this will check to see if a notification is high priority. */
    public interface PriorityChecker {
        boolean checkForHighPriority();
    }
    public PriorityChecker _priorityChecker;

    /** This interface represents something that just checks to see if
     *  something is applicable. */
    public interface ApplicabilityChecker {
        boolean isApplicable();
    }
    public ApplicabilityChecker _applicabilityChecker;

    /**
     * Text is resolved once, through Util._appContext, which must be set before any NotifInfo is
     * built.
     */
    public NotifInfo(int resourceID)
    {
        _title = Util._appContext.getString(resourceID);
        _text = Util._appContext.getString(R.string.find_out_how);
        _tipText = null;
        _requiresAlexa = false;
        _requiresAddOn = false;
        // Unlike the applicability checker, this has no default and stays null unless set.
        _priorityChecker = null;
        // The default is always applicable, so callers only see null if null is passed to
        // setApplicabilityChecker.
        _applicabilityChecker = new ApplicabilityChecker() {
            @Override
            public boolean isApplicable() {
                return true;
            }
        };  // so we don't have to check if it's null in other code
    }

    /** Sets the notification's text. */
    public NotifInfo setText(int resourceID) {
        // Each setter returns this for chaining, e.g. new
        // NotifInfo(id).setText(t).setAddOnRequirement(true).
        _text = Util._appContext.getString(resourceID);
        return this;
    }

    /** Sets the tip text. */
    public NotifInfo setTipText(int resourceID) {
        _tipText = Util._appContext.getString(resourceID);
        return this;
    }

    /** Sets whether Alexa is required. */
    public NotifInfo setAlexaRequirement(boolean flag) {
        _requiresAlexa = flag;
        return this;
    }

    /** Sets whether an add-on is required. */
    public NotifInfo setAddOnRequirement(boolean flag) {
        _requiresAddOn = flag;
        return this;
    }

    /** Sets the priority checker. */
    public NotifInfo setPriorityChecker(PriorityChecker priorityChecker) {
        _priorityChecker = priorityChecker;
        return this;
    }

    /** Sets the applicability checker. */
    public NotifInfo setApplicabilityChecker(ApplicabilityChecker applicabilityChecker) {
        _applicabilityChecker = applicabilityChecker;
        return this;
    }
}
