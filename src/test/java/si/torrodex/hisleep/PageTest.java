/*
 * Checks that the host serves index.html, app.js and style.css with their content types, and
 * answers 404 for other paths, including a nested one.
 */
package si.torrodex.hisleep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PageTest extends AppTest {
    @Test
    public void servesTheThreeAssetsAndNothingElse() throws Exception {
        assertTrue(host.get("/index.html").startsWith("200 text/html\n<!DOCTYPE html>"));
        assertTrue(host.get("/app.js").contains("window.hisleepReply"));
        assertTrue(host.get("/style.css").startsWith("200 text/css\n"));
        assertEquals("404 text/plain\n", host.get("/other.js"));
        assertEquals("404 text/plain\n", host.get("/assets/app.js"));
    }
}
