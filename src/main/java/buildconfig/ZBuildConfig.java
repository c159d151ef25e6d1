package buildconfig;

import java.util.List;

/**
 * The build settings (zbuild.yml) the Java side reads.
 */
public final class ZBuildConfig
{
    /** The Play Games API clients to request: "GAMES", "SNAPSHOT". */
    public static final List<String> GooglePlayGamesApiClient = List.of("GAMES");
}
