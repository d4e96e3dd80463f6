/*
 * Builds responses in memory with RestResponse factory methods and checks the status assertions
 * and body parsing without any server. jsonOk makes a 200 JSON body that getData reads back.
 * forJson takes any status and any serializable body. forStatus gives an empty body of size 0.
 */
package com.renrilin.rest.requester;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class RestResponseTest {

    @Test
    void cannedResponsesAnswerWithoutNetwork() {
        final IRestResponse ok = RestResponse.jsonOk(Map.of("data", Map.of("n", 1)));
        ok.assertOK();
        assertEquals(Map.of("n", 1), ok.getData(Map.class));
        // A string holding quotes comes back unchanged after the JSON round trip.
        assertEquals("say \"hi\"", RestResponse.jsonOk(Map.of("data", "say \"hi\"")).getData(String.class));

        final IRestResponse bad = RestResponse.forJson(400, List.of(Map.of("name", "BAD", "description", "d")));
        bad.assertBadRequest();
        assertEquals("BAD", bad.getError().name);

        RestResponse.ok().assertOK();
        RestResponse.created().assertCreated();
        RestResponse.notFound().assertNotFound();
        RestResponse.forbidden().assertForbidden();
        RestResponse.unauthorized().assertUnauthorized();
        RestResponse.noContent().assertNoContent();
        assertEquals(0, RestResponse.forStatus(204).getBodySize());
    }
}
