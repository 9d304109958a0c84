// Part of the stand-in backend: the gather host's reports (network probe results) and the API's
// usage statistics (user trajectory). Each report is stored as it was sent, for a run to read.
package com.brivitor.tw.standin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

class GatherRoutes {

    static void register(BackendServer server) {
        final State state = server.state;
        server.route("/gatherControlFail", request -> store(state.gatherControlFails, request, "timestamp", "errorInfo"));
        server.route("/gatherRequestFail", request -> store(state.gatherRequestFails, request, "timestamp", "errorInfo"));
        server.route("/osfingergather/trajectory/userTrajectory.html", request -> {
            // A record that names a session must name a live one.
            if (request.get("sessionId") != null && state.session(request) == null) {
                return BackendServer.error("-9999", "session expired");
            }
            return store(state.trajectories, request, "moduleCode", "pageName");
        });
    }

    /** Stores the form as sent, once it holds the fields named; answers the count stored. */
    private static Object store(List<Map<String, String>> into, BackendServer.Request request, String... required) {
        for (String name : required) {
            if (request.get(name) == null) {
                return BackendServer.error("1", name + " is required");
            }
        }
        into.add(new HashMap<>(request.params));
        return BackendServer.ok(String.valueOf(into.size()));
    }
}
