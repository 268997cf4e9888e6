/*
 * Runs ResponseParser.parseResponse on literal JSON or text bodies and checks what it writes back
 * into the Response: data, totalCount and failed. Each case sets type and status first, and these
 * choose the result: type 11 gives a list of scores, type 7 a Session, type 24 a list of users,
 * and a 409 status keeps the raw text.
 */
package com.wiyun.game.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.wiyun.game.model.LeaderboardScore;
import com.wiyun.game.model.Session;
import com.wiyun.game.model.User;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResponseParserTest {
    /**
     * Type and statusCode are set before parsing because the parser reads them from the Response
     * to choose how to read the body.
     */
    private static Response parse(int type, int status, String body) {
        Response r = new Response();
        r.type = type;
        r.statusCode = status;
        ResponseParser.parseResponse(body, r);
        return r;
    }

    @Test
    public void scoresListKeepsTotalCountAndSkipsItemsWithoutIds() {
        // The second item has no user_id, so only one score is expected, while total_count still
        // gives 42 and not the kept count of 1.
        Response r = parse(11, 200, "{\"total_count\":42,\"items\":["
                + "{\"id\":\"s1\",\"user_id\":\"u1\",\"username\":\"ann\",\"score\":900,\"rank\":1},"
                + "{\"id\":\"s2\",\"username\":\"no user id\"}]}");
        assertFalse(r.failed);
        assertEquals(42, r.totalCount);
        List<LeaderboardScore> scores = (List<LeaderboardScore>) r.data;
        assertEquals(1, scores.size());
        assertEquals("ann", scores.get(0).getUsername());
        assertEquals(900, scores.get(0).getScore());
    }

    @Test
    public void loginNeedsASessionKeyAndBareArraysAreLists() {
        Response login = parse(7, 200, "{\"session_key\":\"k1\",\"user_id\":\"u1\",\"username\":\"ann\"}");
        assertEquals("k1", ((Session) login.data).getSessionKey());
        // A login body with a user but no session_key is expected to fail.
        assertTrue(parse(7, 200, "{\"user_id\":\"u1\"}").failed);

        // The body is a bare JSON array rather than an object with items, and it still becomes a
        // list.
        Response friends = parse(24, 200, "[{\"user_id\":\"u2\",\"username\":\"bob\"}]");
        assertEquals("bob", ((List<User>) friends.data).get(0).getName());
    }

    @Test
    public void errorStatusKeepsTheServersMessage() {
        // With a 409 status the body is plain text, not JSON, and it is kept whole as data.
        Response r = parse(2, 409, "name is taken");
        assertTrue(r.failed);
        assertEquals("name is taken", r.data);
    }
}
