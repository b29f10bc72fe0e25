/*
 * Drives one shared test server with console lines and checks what it prints as players join,
 * level up in and leave trades, cross skill bands, live through a season change, and have
 * placeholders parsed. Each test uses its own player, so tests don't read each other's state.
 * Every await only searches past the line the previous await matched, so the awaits within a test
 * must follow the order in which the server prints.
 */
package dorsavik.lichdentalk;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs 11 to 14: career and skill news, season wages and prices, placeholders. */
class CareersTest {

    /**
     * Started once before all tests and closed after them, so every test shares its state.
     */
    private static StandIn server;

    @BeforeAll
    static void start() throws Exception {
        server = new StandIn(StandIn.quick());
        // All three trades at +0% in spring is the starting state, and seeing this line means the
        // plugin is up before any test runs.
        server.await("Season wages, Spring: Farmer \\+0%, Fisherman \\+0%, Miner \\+0%.");
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    @Test
    void joiningRisingAndLeavingATradeIsNewsForTheNpcsThatNoticeIt() {
        // "wait 4" lets the server run four ticks so the news is stored before tilda's memory of
        // Lou is read.
        server.send("join Lou", "jobs join Lou Fisherman", "jobs level Lou Fisherman 12", "wait 4",
                "lichdentalk memory tilda Lou");
        // Joining and then levelling to 12 give two separate news items, in that order, both dated
        // today.
        server.await("news: Lou took up the fisherman trade \\(today\\); Lou became a apprentice fisherman \\(today\\)$");
        server.send("lichdentalk memory baker Lou");
        // The baker holds no memory of Lou at all, although tilda got the trade news.
        server.await("^LichdenTalk: baker has no memory of that player.");
        server.send("jobs leave Lou Fisherman");
        // Leaving costs exactly one level: 12 becomes 11, and Lou is told so in a private line.
        server.await("Lou left Fisherman at level 11 \\(was 12\\).");
        server.await("\\[to Lou] .*Leaving the fisherman trade cost you one level.");
        server.send("lichdentalk memory mirkoff Lou");
        // The leading .* lets earlier news come before the leave item, which must end the line.
        server.await("news: .*Lou gave up the fisherman trade \\(today\\)$");
    }

    @Test
    void leavingTheTradeEndsTheEmployment() {
        // Max holds two trades before the baker employs him, and the post is tied to Farmer.
        server.send("join Max", "jobs join Max Farmer", "jobs join Max Fisherman", "lichdentalk employ baker Max");
        server.await("^LichdenTalk: Max now works for Hilde the Baker as grain hauler");
        // Dropping the other trade keeps the employment, because the employer line still names
        // Farmer.
        server.send("jobs leave Max Fisherman", "wait 4", "lichdentalk employer Max");
        server.await("^LichdenTalk: works for Hilde the Baker as grain hauler \\(Farmer\\)");
        server.send("jobs leave Max Farmer", "wait 4", "lichdentalk employer Max");
        // Dropping Farmer ends it: the console unsets the money boost meta, and the employer query
        // then answers no employer.
        server.await("\\[console] lp user Max meta unset jobs-money-boost");
        server.await("^LichdenTalk: no employer.");
    }

    @Test
    void aNewSkillBandIsNewsAndShowsInThePrompt() {
        // Setting mining to 12, 14 and 30 crosses two bands, and the news holds one item per band,
        // capable then seasoned.
        server.send("join Nia", "skills set Nia mining 12", "skills set Nia mining 14", "skills set Nia mining 30", "wait 4",
                "lichdentalk memory tilda Nia");
        server.await("news: Nia is now a capable miner \\(today\\); Nia is now a seasoned miner \\(today\\)$");
        server.send("run Nia lichdentalk prompt tilda");
        // await returns the matched line, so the prompt text can be checked directly.
        assertTrue(server.await("\\[to Nia] You are Tilda").contains("you can see they are a seasoned miner."));
    }

    @Test
    void aSeasonChangeMovesTheJobBoostsAndThePrices() {
        server.send("join Oda", "run Oda lichdentalk prompt tilda");
        // Before the change, the price block in the prompt names spring.
        assertTrue(server.await("\\[to Oda] You are Tilda").contains("in spring, per item"));
        server.send("season world winter");
        // Winter gives Farmer +20%, Fisherman -10% and Miner +15%, and both the jobs plugin and
        // LichdenTalk report the new values.
        server.await("Season wages, Winter: Farmer \\+20%, Fisherman -10%, Miner \\+15%.");
        server.send("jobs boosts");
        server.await("^Fisherman: money -10%");
        server.send("lichdentalk boosts");
        server.await("^LichdenTalk: season wages, Winter: Farmer \\+20%");
        server.send("run Oda lichdentalk prompt tilda");
        String prompt = server.await("\\[to Oda] You are Tilda");
        // Fish prices fall 10% in winter: cod's 6$ / 2$ in spring becomes 5.4$ / 1.8$.
        assertTrue(prompt.contains("Fish Stall (fish): cod 5.4$ / 1.8$"), prompt);
        assertFalse(prompt.contains("in spring"));
    }

    @Test
    void placeholdersReadThePlayersStandingAndEmployment() {
        server.send("join Pia", "papi parse Pia %lichdentalk_employer%|%lichdentalk_standing_tilda%|%lichdentalk_known%");
        // A new player reads as employed by nobody, a stranger to tilda, and known to 0 NPCs.
        server.await("^nobody\\|stranger\\|0$");
        server.send("jobs join Pia Farmer", "lichdentalk employ baker Pia", "wait 2",
                "papi parse Pia %lichdentalk_employer%|%lichdentalk_employer_title%|%lichdentalk_stipend%|%lichdentalk_boost%"
                        + "|%lichdentalk_friends%|%lichdentalk_other%");
        // Stipend and boost are matched only as digits, friends reads "none yet", and the last
        // placeholder prints empty.
        server.await("^Hilde the Baker\\|grain hauler\\|\\d+\\$ a day\\|\\d+%\\|none yet\\|$");
    }
}
