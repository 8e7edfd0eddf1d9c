/*
 * Defines the kinds of statistics event and two string forms for each. toString gives every
 * constant its own event name, while toDPString gives nine constants a separate name for the DP
 * webservice and hands the others to toString. As a result, a type's DP name and general name
 * differ for some constants (READ gives "read" and "readPage") and match for others, such as the
 * order events.
 */
package com.ralvavan.stats;

/**
 * Enumeration representing the possible StatEvent types.
 */
public enum StatEventType {
    /**
     * Every constant listed here has its own case in toString. A constant added without a matching
     * case there would be reported as "unknownEvent" by both toString and toDPString.
     */
    READ, VIDEO, LINK, PODCAST, ORDERCREATED, ORDERVALIDATED, ORDERCANCELED, READISSUE, LAUNCHAPP, DOWNLOADISSUE,
    STARTSESSION, STOPSESSION, ACTION, IMAGEFULLSCREEN, SLIDESHOWFULLSCREEN, SLIDESHOWSCROLL, KARAOKE, COMIC, GUIDEDREADING, SUBLAYOUT, DRAGACTION,
    ADDNOTE, REMOVENOTE, ADDBOOKMARK, REMOVEBOOKMARK, SHOWNOTESANDBOOKMARKS, SHOWHELP, SHOWSETTIGNS, SEARCHINCONTENT,GOTOSUMMARY, SHOWALLPAGES, SHOWTOC;

    /**
     * Simple String representation of type, suited to the DP webservice.
     * Types without a specific DP name fall back to {@link #toString()}.
     *
     * @return String representing the type
     */
    public String toDPString() {
        // Every branch of the switch overwrites this empty initial value, so it is never returned.
        String res = "";
        switch (this) {
            // Only READ, VIDEO, LINK, PODCAST, the three order events and the two session events
            // have DP-specific names. For READ, VIDEO, LINK, PODCAST and the session events the DP
            // name is shorter than the toString name.
            case READ:
                res = "read";
                break;
            case VIDEO:
                res = "video";
                break;
            case LINK:
                res = "link";
                break;
            case PODCAST:
                res = "podcast";
                break;
            case ORDERCREATED:
                res = "orderCreated";
                break;
            case ORDERVALIDATED:
                res = "orderValidated";
                break;
            case ORDERCANCELED:
                res = "orderCanceled";
                break;
            case STARTSESSION:
                res = "start";
                break;
            case STOPSESSION:
                res = "stop";
                break;
            // Falls back to the general name. For example, KARAOKE has no case above, so it comes
            // out as "playReadAloud" and DOWNLOADISSUE as "downloadIssue".
            default:
                res = this.toString();
                break;
        }

        return res;
    }

    /**
     * Simple String representation of type.
     *
     * @return String representing the type
     */
    @Override
    public String toString() {
        String res = "";
        // This switch covers all 32 constants, so the default branch can only be reached by a
        // constant added later without a case.
        switch (this) {
            case READ:
                res = "readPage";
                break;
            case VIDEO:
                res = "watchVideo";
                break;
            case LINK:
                res = "openLink";
                break;
            case PODCAST:
                res = "listenAudio";
                break;
            case ORDERCREATED:
                res = "orderCreated";
                break;
            case ORDERVALIDATED:
                res = "orderValidated";
                break;
            case ORDERCANCELED:
                res = "orderCanceled";
                break;
            case READISSUE:
                res = "readIssue";
                break;
            case LAUNCHAPP:
                res = "launchApp";
                break;
            case DOWNLOADISSUE:
                res = "downloadIssue";
                break;
            case STARTSESSION:
                res = "startReading";
                break;
            case STOPSESSION:
                res = "stopReading";
                break;
            case ACTION:
                res = "action";
                break;
            case IMAGEFULLSCREEN:
                res = "imageFullscreen";
                break;
            case SLIDESHOWFULLSCREEN:
                res = "slideshowFullscreen";
                break;
            case SLIDESHOWSCROLL:
                res = "slideshowScroll";
                break;
            case KARAOKE:
                res = "playReadAloud";
                break;
            case COMIC:
                res = "readComic";
                break;
            case GUIDEDREADING:
                res = "launchGuidedReading";
                break;
            case SUBLAYOUT:
                res = "displaySubLayout";
                break;
            case DRAGACTION:
                res = "dragObject";
                break;
            case ADDNOTE:
                res = "addNote";
                break;
            case REMOVENOTE:
                res = "removeNote";
                break;
            case ADDBOOKMARK:
                res = "addBookmark";
                break;
            case REMOVEBOOKMARK:
                res = "removeBookmark";
                break;
            case SHOWNOTESANDBOOKMARKS:
                res = "showNotesAndBookmarks";
                break;
            case SHOWHELP:
                res = "showHelp";
                break;
            case SHOWSETTIGNS:
                res = "showSettings";
                break;
            case SEARCHINCONTENT:
                res = "searchInContent";
                break;
            case GOTOSUMMARY:
                res = "goToSummary";
                break;
            case SHOWALLPAGES:
                res = "showAllPages";
                break;
            case SHOWTOC:
                res = "showTOC";
                break;
            // This branch is not reached by any of the current constants. It only catches
            // constants that lack a case above.
            default:
                res = "unknownEvent";
                break;
        }

        return res;
    }
}
