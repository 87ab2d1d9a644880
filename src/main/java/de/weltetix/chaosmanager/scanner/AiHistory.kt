package de.weltetix.chaosmanager.scanner

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

private fun aiPrefs(context: Context) = context.getSharedPreferences("chaos_ki_history", Context.MODE_PRIVATE)

/** Keeps the ChaosKI history of one employee on this device. */
internal fun saveAiHistory(context: Context, userId: String, history: List<AiLine>) {
    val array = JSONArray()
    history.forEach { array.put(JSONObject().put("role", it.role).put("content", it.content)) }
    aiPrefs(context).edit().putString(userId, array.toString()).apply()
}

internal fun loadAiHistory(context: Context, userId: String): List<AiLine> {
    val array = runCatching { JSONArray(aiPrefs(context).getString(userId, "[]")) }.getOrDefault(JSONArray())
    return (0 until array.length()).map { array.getJSONObject(it) }.map { AiLine(it.optString("role"), it.optString("content")) }
}
