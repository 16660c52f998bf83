// Stand-in for the promotion service's check: not the real service, only what the game calls.
// The promotion is always reported as present, so the "more games" item shows.
public final class CheckHelper
{
    static boolean isLoaded()
    {
        return Platform.hasExtraContent();
    }
}
