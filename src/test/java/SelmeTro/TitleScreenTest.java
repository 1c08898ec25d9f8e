/*
 * Drives the title screen through the Island helpers: starting the game, choosing a menu entry by
 * index, waiting on a condition, and reading canvas fields by name. The tests check that the
 * splash can be skipped and shows a six-entry menu, that the help form opens and returns to the
 * canvas, and that the quit entry clears the MIDlet instance.
 */
package SelmeTro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Name-ascending order runs the tests in their a, b, c prefix order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleScreenTest {

    @Test
    public void a_keySkipsSplashToSixEntryMenu() throws Exception {
        Island.start();
        // the splash counts down 60 frames of 60 ms unless a key cuts it short
        assertTrue(Island.skipMillis < 2500);
        assertEquals(6, ((String[]) Island.get(Island.canvas, "menuItems")).length);
    }

    @Test
    public void b_helpOpensItsFormAndReturns() throws Exception {
        Island.start();
        Island.choose(2);
        Island.await(() -> CatMID.getDisplay().getCurrent() != Island.canvas);
        Displayable help = CatMID.getDisplay().getCurrent();
        assertEquals("帮助", help.getTitle());
        // The command list and listener are fetched by reflection, with setAccessible allowing
        // calls whatever their access.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        commands.setAccessible(true);
        listener.setAccessible(true);
        Command understood = (Command) ((Vector<?>) commands.invoke(help)).elementAt(0);
        assertEquals("了解", understood.getLabel());
        ((CommandListener) listener.invoke(help)).commandAction(understood, help);
        Island.await(() -> CatMID.getDisplay().getCurrent() == Island.canvas);
    }

    @Test
    public void c_quitOnTitleEndsMidlet() throws Exception {
        Island.start();
        // This waits for menuOpen before choosing index 5, the last of the six entries.
        Island.await(() -> (Boolean) Island.get(Island.canvas, "menuOpen"));
        Island.choose(5);
        // The check comes right after choose, with no await.
        assertNull(CatMID.instance);
    }
}
