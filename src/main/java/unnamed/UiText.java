/*
 * Holds fixed display strings as static final constants: titles, button labels, status messages,
 * tutorial prompts, credits, and the arrays of level and menu entries. Nothing is computed here.
 * Strings that surround a number end or begin with a space, and multi-line messages are split into
 * one constant per displayed line.
 */
package unnamed;

class UiText {

    /**
     * Ends with a space, so a version value can follow it directly.
     */
    public static final String versionPrefix = "Version ";
    public static final String copyright = "Copyright 2003";

    public static final String gameTitle = "Rayman Bowling";

    public static final String okLabel = "Ok";
    public static final String backLabel = "Back";
    public static final String menuLabel = "Menu";

    public static final String loadingText = "Loading...";
    public static final String exitingText = "Exiting...";
    public static final String pausedText = "Paused";

    public static final String congratulationsText = "Congratulations";
    public static final String levelUnlockedText = "Level unlocked";
    public static final String goodLuckText = "Good luck!";
    public static final String welcomeText = "Welcome!";
    /**
     * The trailing space here and the leading space in ptsToSuffix keep a value placed between
     * them apart from both words.
     */
    public static final String getPrefix = "Get ";
    public static final String ptsToSuffix = " pts to";
    public static final String unlockNextText = "unlock the next level!";

    public static final String selectLevelLabel = "Select Level";
    public static final String highScoresLabel = "High Scores";

    /**
     * Ends with a space, so a score can be appended straight after the colon.
     */
    public static final String pointsPrefix = "Points: ";
    public static final String tooBadText = "Too Bad !";
    public static final String startAgainText = "Start again !";

    /**
     * Each tutorial constant is one display line. The same "press 5 to confirm." text exists as
     * three separate constants, one for each of the first three steps.
     */
    public static final String tutorialIntroLine1 = "Welcome! Try to";
    public static final String tutorialIntroLine2 = "move Rayman with";
    public static final String tutorialIntroLine3 = "the 4 and 6 key,";
    public static final String tutorialConfirmLine1 = "press 5 to confirm.";

    public static final String tutorialSpinIntro = "Then, choose";
    public static final String tutorialSpinEffect = "spin effect,";
    public static final String tutorialConfirmLine2 = "press 5 to confirm.";

    public static final String tutorialDirectionText = "Choose the direction,";
    public static final String tutorialConfirmLine3 = "press 5 to confirm.";

    public static final String tutorialFinalIntro = "Finally, choose";
    public static final String tutorialPowerLine = "the power, press 5";
    public static final String tutorialLaunchLine = "to launch the ball.";

    public static final String supportInfoLabel = "Info and support:";
    public static final String websiteUrl = "www.studio.example";
    public static final String supportEmail = "support@studio.example";

    /**
     * Role and name constants come in pairs, but extraCreditName has no matching role constant.
     */
    public static final String producerRole = "Producer";
    public static final String producerName = "Anna Berg";
    public static final String programmerRole = "Programmer";
    public static final String programmerName = "Tom Fisher";
    public static final String gfxRole = "Additional GFX";
    public static final String gfxName = "Mark Stone";
    public static final String executiveProducerRole = "Executive Producer";
    public static final String executiveProducerName = "Lena Hart";
    public static final String qaRole = "Quality Assurance";
    public static final String qaName = "Sam Reed";
    public static final String extraCreditName = "Kim Lowe";

    /**
     * Eleven entries, with the tutorial at index 0.
     */
    public static final String[] levelNames = {
            "Tutorial", "Classic", "Bridge", "Traps",
            "Carpet", "Rock", "Lava", "Panic",
            "Bomb", "Fire", "Bolt"
    };

    /**
     * Both sound texts are separate entries, Off at index 7 and On at index 8.
     */
    public static final String[] menuItemNames = {
            "Options", "Start", "Select", "Back",
            "New Game", "Continue", "High Scores",
            "Sound is Off", "Sound is On", "About", "Exit"
    };

    /**
     * Here the sound texts sit at indices 2 and 3, so their positions differ from those in
     * menuItemNames.
     */
    public static final String[] pauseMenuItems = {
            "Resume", "Main Menu", "Sound is Off", "Sound is On", "Exit"
    };
}
