// Stand-in for the DominiClub functions server (functions.example).
// getDominiClubConfig answers config (keys: the names of the app's config resources, plus the bonuses
// as resources); setStartRes registers a game for a user (new user: registration bonus; first time in a
// game: its start resources; invited: the inviter's bonus); addRes/subRes change a user's resources;
// getUserInfo answers the user (registeredGames, resources). Users are kept in memory. A test may have every function
// answer a page that is not JSON instead (as a proxy or the host's error page does).
package device;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class ClubFunctions implements Servers.Site
{
    /** The config the server answers; a test or the device may change any value. */
    public static final Map<String, Object> config = new LinkedHashMap<>();
    /** The users by uid. */
    public static final Map<String, JSONObject> users = new LinkedHashMap<>();
    /** When not null, the page every function answers (status 200). */
    public static volatile String page;

    static
    {
        reset();
    }

    /** The config values of the app's own resources, and no users. */
    public static synchronized void reset()
    {
        config.clear();
        config.put("time_between_checks_ms", 60000);
        config.put("bonus_for_registration", 50);
        config.put("bonus_for_invite", 30);
        config.put("orientation", true);
        config.put("send_res_pack_to_server", false);
        config.put("send_res_purchase_to_server", false);
        config.put("use_invite_bonus", false);
        config.put("the_service_is_down_for_maintance", false);
        config.put("add_res", "{}");
        config.put("sub_resources", "{}");
        users.clear();
        page = null;
    }

    @Override
    public String[] answer(Servers.Hit hit) throws Exception
    {
        synchronized (ClubFunctions.class)
        {
            if (page != null)
                return new String[]{"200", page};
            String uid = hit.params.getOrDefault("uid", "");
            JSONObject user = users.get(uid);
            switch (hit.path)
            {
                case "/getDominiClubConfig":
                    JSONObject answer = new JSONObject(config);
                    answer.put("registrationBonus", coins(config.get("bonus_for_registration")));
                    answer.put("inviteBonus", coins(config.get("bonus_for_invite")));
                    return new String[]{"200", answer.toString()};
                case "/setStartRes":
                    if (uid.isEmpty())
                        return new String[]{"400", "no uid"};
                    if (user == null)
                    {
                        user = new JSONObject().put("uid", uid).put("created", System.currentTimeMillis())
                            .put("registeredGames", new JSONArray()).put("resources", new JSONObject());
                        add(user, coins(config.get("bonus_for_registration")), 1);
                        users.put(uid, user);
                    }
                    String gameId = hit.params.getOrDefault("gameId", "");
                    JSONArray games = user.getJSONArray("registeredGames");
                    boolean first = !games.toString().contains("\"" + gameId + "\"");
                    if (first)
                    {
                        games.put(gameId);
                        for (String key : new String[]{"resources", "bonusForInstall"})
                            if (!hit.params.getOrDefault(key, "").isEmpty())
                                add(user, new JSONObject(hit.params.get(key)), 1);
                        JSONObject inviter = users.get(hit.params.getOrDefault("invitedBy", ""));
                        if (inviter != null && inviter != user)
                            add(inviter, coins(config.get("bonus_for_invite")), 1);
                    }
                    return new String[]{"200", new JSONObject().put("isFirstRegisteredGame", first).toString()};
                case "/getUserInfo":
                case "/addRes":
                case "/subRes":
                    if (user == null)
                        return new String[]{"404", "no such user"};
                    if (!hit.path.equals("/getUserInfo"))
                    {
                        JSONObject before = new JSONObject(user.getJSONObject("resources").toString());
                        if (!add(user, new JSONObject(hit.params.getOrDefault("resources", "{}")), hit.path.equals("/addRes") ? 1 : -1))
                        {
                            user.put("resources", before);
                            return new String[]{"400", "not enough resources"};
                        }
                    }
                    return new String[]{"200", user.toString()};
                default:
                    return new String[]{"404", "no such function"};
            }
        }
    }

    /** {"COINS": {"FREE": n}} */
    private static JSONObject coins(Object n) throws Exception
    {
        return new JSONObject().put("COINS", new JSONObject().put("FREE", n));
    }

    /** Adds (sign 1) or takes (sign -1) each type and currency of res to the user's resources; false when one goes below 0. */
    private static boolean add(JSONObject user, JSONObject res, int sign) throws Exception
    {
        JSONObject own = user.getJSONObject("resources");
        boolean enough = true;
        for (Iterator<String> types = res.keys(); types.hasNext(); )
        {
            String type = types.next();
            JSONObject amounts = res.getJSONObject(type);
            JSONObject ownAmounts = own.optJSONObject(type);
            if (ownAmounts == null)
                own.put(type, ownAmounts = new JSONObject().put("ADS", 0).put("FREE", 0).put("PAID", 0));
            for (Iterator<String> currencies = amounts.keys(); currencies.hasNext(); )
            {
                String currency = currencies.next();
                int value = ownAmounts.optInt(currency) + sign * amounts.getInt(currency);
                enough &= value >= 0;
                ownAmounts.put(currency, value);
            }
        }
        return enough;
    }
}
