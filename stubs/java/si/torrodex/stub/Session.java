/*
 * The start: runs the app under Robolectric with the stub server and the device stand-ins, reads
 * the page's calls and the user's answers from standard input (README) and prints every script the
 * app evaluates in the page and each system screen it opens.
 */
package si.torrodex.stub;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import si.torrodex.hisleep.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class Session {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Session.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        StubServer server = StubServer.start();
        Host host = new Host(MainActivity.class, System.out::println);
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        try {
            for (String line; (line = input.readLine()) != null; ) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                System.out.println("> " + line);
                String[] parts = line.split("\\s+", 2);
                String rest = parts.length > 1 ? parts[1] : "";
                switch (parts[0]) {
                    case "allow": host.answer(true); break;
                    case "deny": host.answer(false); break;
                    case "wait": host.waitSeconds(Double.parseDouble(rest)); break;
                    case "alarm": if (!host.alarm()) System.out.println("(no alarm is set)"); break;
                    case "get": System.out.println(host.get(rest)); break;
                    case "back": host.back(); break;
                    case "resume": host.resume(); break;
                    case "quit": return;
                    default: host.send(parts[0], rest.isEmpty() ? "{}" : rest);
                }
                System.out.flush();
            }
        } finally {
            host.quit();
            server.stop();
        }
    }
}
