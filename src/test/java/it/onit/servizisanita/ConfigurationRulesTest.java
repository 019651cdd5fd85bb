/*
 * Tests how the loaded configuration maps a URL to a named stack, and how Constants.getUrlRedirect
 * turns a link into an address. Each test starts with cleared singletons, so a stack lookup only
 * works after getLinkInterniAsynk has finished loading.
 */
package it.onit.servizisanita;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

import it.onit.app.common.data.DataNotReadyException;
import it.onit.servizisanita.data.ConfigurationSingleton;
import it.onit.servizisanita.data.LinkInternoDto;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationRulesTest {

    @Before
    public void setUp() throws Exception {
        AppTestSupport.newProcess();
    }

    /**
     * A URL with no matching rule yields null here instead of a name, so asserts can check that
     * nothing matched.
     */
    private static String stack(String url) throws Exception {
        LinkInternoDto link = ConfigurationSingleton.getCurrent().getUrlStack(new URL(url));
        return link == null ? null : link.nomeStack;
    }

    @Test
    public void stackRulesAreAndedAndTheFirstMatchWins() throws Exception {
        AtomicBoolean ready = new AtomicBoolean();
        // The callback runs once loading ends. waitFor keeps idling the main looper until then, so
        // the rules are in place before the first lookup.
        ConfigurationSingleton.getCurrent().getLinkInterniAsynk(AppTestSupport.context(), () -> ready.set(true));
        AppTestSupport.waitFor(ready::get);

        // prefix and suffix both hit, compared without case
        assertEquals("documenti", stack("http://localhost:18080/Referti/2024/esame.PDF"));
        // the prefix alone is not enough: the catch-all rule further down takes it
        assertEquals("servizi", stack("http://localhost:18080/referti/2024"));
        // exact list only, the empty prefix and suffix lists are skipped
        assertEquals("home", stack("http://localhost:18080/home"));
        // The exact list compares the whole path, so a longer path under /home falls through to
        // the catch-all rule.
        assertEquals("servizi", stack("http://localhost:18080/home/altro"));
        // both the external rule and the catch-all match: the first one wins
        assertEquals("esterno", stack("http://localhost:18080/pagamenti/ticket"));
        // The rules only cover the app's own host, so another host matches none of them.
        assertNull(stack("https://www.example.org/home"));
    }

    @Test(expected = DataNotReadyException.class)
    public void stackLookupBeforeAnyLoadIsNotReady() throws Exception {
        // No load has happened after newProcess, so getUrlStack throws the expected exception.
        stack("http://localhost:18080/home");
    }

    @Test
    public void redirectKeepsAbsoluteResolvesRelativeAndFallsBack() {
        // An absolute URL is kept as it is, and a relative path is resolved against the app's base
        // address. Text that cannot form a URL, such as "a b|c", returns the third argument.
        assertEquals("https://www.example.org/a",
                Constants.getUrlRedirect("https://www.example.org/a", AppTestSupport.context(), "x"));
        assertEquals("http://localhost:18080/notifiche/42",
                Constants.getUrlRedirect("notifiche/42", AppTestSupport.context(), "x"));
        assertEquals("fallback", Constants.getUrlRedirect("a b|c", AppTestSupport.context(), "fallback"));
    }
}
