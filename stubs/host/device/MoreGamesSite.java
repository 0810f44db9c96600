// Stand-in for the publisher's more-games site (games-vendor.example).
package device;

public class MoreGamesSite implements Servers.Site
{
    /** The page's updated_at (MoreGames' format); set a later one to publish a newer page. */
    public static volatile String updatedAt = "2026-01-01 10:00:00";
    /** How long the page takes to come (ms): a slow server. */
    public static volatile long delay;

    @Override
    public String[] answer(Servers.Hit hit) throws Exception
    {
        String path = hit.path;
        if (path.equals("/moregames/"))
            Thread.sleep(delay);
        if (path.equals("/moregames/") || path.endsWith("/index.html"))
            return new String[]{"200", page()};
        if (path.endsWith("/css/style.css"))
            return new String[]{"200", "body { background: url(../img/bg.svg); }"};
        if (path.endsWith("/js/games.js"))
            return new String[]{"200", "var games = ['com.quanevo.dominiclub'];"};
        if (path.endsWith(".svg"))
            return new String[]{"200", "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"8\" height=\"8\"/>"};
        return new String[]{"404", "not found"};
    }

    public static String page()
    {
        return "<html><head>\n"
                + "<meta name=\"updated_at\" content=\"" + updatedAt + "\">\n"
                + "<link rel=\"stylesheet\" href=\"css/style.css\">\n"
                + "<script src=\"js/games.js\"></script>\n"
                + "</head><body>\n"
                + "<img src=\"img/hunter.svg\">\n"
                + "<a href=\"https://play.google.com/store/apps/details?id=com.quanevo.dominiclub\">DominiClub</a>\n"
                + "</body></html>";
    }
}
