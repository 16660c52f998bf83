// Stand-in for the promotion service: not the real service, only what the game calls. It
// holds no catalogue; it records what the game asked to open.
public final class Platform
{
    static String openedArgument;
    static int openedId = -1;

    static boolean hasExtraContent()
    {
        return true;
    }

    static void openExtraContent(String argument, int id)
    {
        openedArgument = argument;
        openedId = id;
    }
}
