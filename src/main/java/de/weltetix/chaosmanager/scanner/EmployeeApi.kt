package de.weltetix.chaosmanager.scanner

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** The employee functions of the gateway: session, ChaosKI and team chat. */
object EmployeeApi {
    /** Null when this device is not paired with an employee. */
    fun currentSession(context: Context): EmployeeSession? {
        if (GatewaySettings.deviceCode(context) == null || GatewaySettings.employeeNumber(context).isBlank()) return null
        return session(JSONObject(GatewayEmployeeApi.call(context, "EMPLOYEE_SESSION", null, "EMPLOYEE_SESSION")))
    }

    private fun session(json: JSONObject) =
        EmployeeSession(json.getString("user_id"), json.optString("label"), json.getString("token"), json.optString("expires_at"))

    fun askChaosKi(
        context: Context,
        session: EmployeeSession,
        question: String,
        history: List<Pair<String, String>>,
        mode: String,
    ): Pair<EmployeeSession, String> {
        val lines = JSONArray().apply { history.forEach { put(JSONObject().put("role", it.first).put("content", it.second)) } }
        val request = JSONObject().put("token", session.token).put("question", question).put("history", lines).put("mode", mode)
        val json = JSONObject(GatewayEmployeeApi.call(context, "CHAOSKI_ASK", request, "CHAOSKI_ANSWER"))
        return session(json.getJSONObject("session")) to json.getString("answer")
    }

    fun listTeamMessages(context: Context, session: EmployeeSession): List<TeamMessage> {
        val array = JSONObject(GatewayEmployeeApi.call(context, "TEAM_LIST", JSONObject().put("token", session.token), "TEAM_LIST"))
            .getJSONArray("messages")
        return (0 until array.length()).map { array.getJSONObject(it) }.map {
            TeamMessage(it.optString("id"), it.optString("sender_id"), it.optString("sender_label"), it.optString("body"), it.optString("troll_mode"), it.optString("created_at"))
        }
    }

    fun sendTeamMessage(context: Context, session: EmployeeSession, text: String, mode: String) {
        val request = JSONObject().put("token", session.token).put("body", text).put("troll_mode", mode)
        GatewayEmployeeApi.call(context, "TEAM_SEND", request, "TEAM_SENT")
    }
}
