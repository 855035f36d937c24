/*
 * Keeps a process-wide copy of the login flag, remaining days and user profile. It is seeded from
 * SharedPreferences at class load and updated by the core's "me" reply, login confirmation, expiry
 * and logout. Any status flip, expiry or logout bumps generation, writes the flags to preferences,
 * and then runs listeners outside every lock. Callers can compare generation values to spot a
 * change since their last read.
 */
package ink.pengfei.lvguo.net;

import ink.pengfei.lvguo.App;
import ink.pengfei.lvguo.core.CoreBridge;
import ink.pengfei.lvguo.store.Store;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/** Local mirror of the login state reported by the core. */
public final class Session {
    private Session() {}

    private static final String KEY_LOGGED_IN = "acct_logged_in";
    private static final String KEY_EXPIRED = "acct_expired";
    private static final String KEY_PROFILE = "acct_profile";

    private static volatile boolean loggedIn;
    /**
     * 90 is both the starting value and the fallback when the core omits daysLeft.
     */
    private static volatile int daysLeft = 90;
    private static volatile long generation = 1L;
    private static Profile profile;
    private static final List<Runnable> listeners = new ArrayList<Runnable>();

    static {
        // Any failure while reading preferences at class load leaves loggedIn false.
        try { loggedIn = App.prefs() != null && App.prefs().getBoolean(KEY_LOGGED_IN, false); }
        catch (Throwable ignored) {}
    }

    public static final class Profile {
        public String uid = "", name = "", avatar = "", cover = "", coverColor = "", signature = "";
        public boolean vip;
        public long vipExpire, watchMs;
        public int gender, activeDays;

        /**
         * Errors from put are swallowed, so a partially filled object can be returned.
         */
        JSONObject toJson() { JSONObject j=new JSONObject();
            try{j.put("uid",uid).put("name",name).put("avatar",avatar).put("cover",cover).put("coverColor",coverColor).put("signature",signature).put("vip",vip).put("vipExpire",vipExpire).put("gender",gender).put("watchMs",watchMs).put("activeDays",activeDays);}catch(Exception ignored){}
            return j; }
        public static Profile from(JSONObject j) { Profile p=new Profile(); if(j==null) return p;
            p.uid=j.optString("uid"); p.name=j.optString("name"); p.avatar=j.optString("avatar"); p.cover=j.optString("cover"); p.coverColor=j.optString("coverColor"); p.signature=j.optString("signature");
            p.vip=j.optBoolean("vip"); p.vipExpire=j.optLong("vipExpire"); p.gender=j.optInt("gender"); p.watchMs=j.optLong("watchMs"); p.activeDays=j.optInt("activeDays"); return p; }
    }

    public static long generation() { return generation; }
    public static synchronized boolean loggedIn() { return loggedIn; }
    /**
     * Returns a fixed marker when logged in and "" otherwise, not real cookie values.
     */
    public static synchronized String cookieHeader() { return loggedIn ? "managed-by-core=1" : ""; }
    public static synchronized boolean wasExpired() { return App.prefs().getBoolean(KEY_EXPIRED, false); }
    public static synchronized int daysLeft() { return daysLeft; }
    /**
     * Loaded lazily from preferences and then kept in memory. Stored JSON that is corrupt or
     * missing gives an empty profile.
     */
    public static synchronized Profile profile() { if(profile!=null) return profile;
        try { profile=Profile.from(new JSONObject(App.prefs().getString(KEY_PROFILE,"{}"))); } catch(Exception e){ profile=new Profile(); } return profile; }
    public static synchronized void setProfile(Profile value) { profile=value==null?new Profile():value;
        App.prefs().edit().putString(KEY_PROFILE, profile.toJson().toString()).apply(); }

    /**
     * notify is decided and generation bumped under the lock, so two racing calls bump only once.
     * The method then clears the expired flag and refreshes from the core, which may flip the
     * status again and notify on its own.
     */
    public static void markLoggedInFromCore() { boolean notify; synchronized(Session.class){ notify=!loggedIn; loggedIn=true; if(notify) generation++; }
        App.prefs().edit().putBoolean(KEY_LOGGED_IN, true).putBoolean(KEY_EXPIRED, false).apply(); refreshFromCore(); if(notify) notifyListeners(); }
    /**
     * A null reply from callQuiet changes nothing. The profile is replaced only when the user is
     * logged in and the reply carries a name or uid. On logged-out it is reset to empty; otherwise
     * the old profile is kept.
     */
    public static void refreshFromCore() { JSONObject out = CoreBridge.callQuiet("me", null); if(out==null) return;
        boolean nextLogged = out.optBoolean("loggedIn", false); int nextDays = out.optInt("daysLeft", 90); Profile nextProfile = Profile.from(out.optJSONObject("profile"));
        boolean notify; synchronized(Session.class){ notify=loggedIn!=nextLogged; loggedIn=nextLogged; daysLeft=nextDays; if(nextLogged&&(!nextProfile.name.isEmpty()||!nextProfile.uid.isEmpty())) profile=nextProfile; else if(!nextLogged) profile=new Profile(); if(notify) generation++; }
        App.prefs().edit().putBoolean(KEY_LOGGED_IN,nextLogged).putString(KEY_PROFILE,profile().toJson().toString()).apply(); if(notify) notifyListeners(); }

    public static void begin(Map<String,String> cookie) { markLoggedInFromCore(); }
    public static void expire() { synchronized(Session.class){ loggedIn=false; generation++; }
        App.prefs().edit().putBoolean(KEY_LOGGED_IN,false).putBoolean(KEY_EXPIRED,true).apply(); notifyListeners(); }
    /**
     * The core's logout reply is ignored. Memory, both flags, the stored profile and account data
     * are all cleared, whatever the core answered.
     */
    public static void logout() { CoreBridge.callQuiet("logout", null); synchronized(Session.class){ loggedIn=false; profile=new Profile(); generation++; }
        App.prefs().edit().putBoolean(KEY_LOGGED_IN,false).putBoolean(KEY_EXPIRED,false).remove(KEY_PROFILE).apply(); Store.clearAccountData(); notifyListeners(); }

    /**
     * A Runnable already present (by equals) is not added twice.
     */
    public static void listen(Runnable r){ synchronized(listeners){if(!listeners.contains(r))listeners.add(r);} }
    public static void unlisten(Runnable r){ synchronized(listeners){listeners.remove(r);} }
    /**
     * Works on a copy, so a listener may unlisten during its callback. A RuntimeException from one
     * listener does not stop the others, and all listeners run on the caller's thread.
     */
    private static void notifyListeners(){ List<Runnable> copy; synchronized(listeners){copy=new ArrayList<Runnable>(listeners);} for(Runnable r:copy) try{r.run();}catch(RuntimeException ignored){} }
}
