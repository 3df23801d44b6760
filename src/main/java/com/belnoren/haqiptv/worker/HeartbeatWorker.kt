/*
 * Each run posts the email and device id as a form to the heartbeat endpoint, then maps the
 * reply's status to a WorkManager result. The request is sent with a fresh OkHttpClient, and the
 * reply is parsed with Gson into GenericResponse.
 */
package com.belnoren.haqiptv.worker

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.belnoren.haqiptv.data.remote.GenericResponse
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A periodic worker that reports the premium email and the device id to the licence server.
 * DashboardActivity.scheduleHeartbeat enqueues it with "email" and "device_id" as input data.
 */
class HeartbeatWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

    /**
     * The OkHttp execute call blocks, so the whole body runs on the IO dispatcher.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        // Without an email there is nothing to report and the run fails at once; a missing device
        // id is sent as an empty string.
        val email = inputData.getString("email") ?: return@withContext Result.failure()
        val deviceId = inputData.getString("device_id") ?: ""
        return@withContext try {
            val body = okhttp3.FormBody.Builder()
                .add("email", email)
                .add("device_id", deviceId)
                .build()
            val request = okhttp3.Request.Builder()
                .url("https://auth-server.example/player-control/heartbeat.php")
                .post(body)
                .build()
            // use closes the response once the body is read. An absent body gives null, Gson turns
            // that into a null response, and the check below treats it as a failure.
            val reply = okhttp3.OkHttpClient().newCall(request).execute().use { it.body?.string() }
            val response = Gson().fromJson(reply, GenericResponse::class.java)
            Log.d("HEARTBEAT", "Heartbeat reply: ${response?.status} ${response?.message}")
            // A refusal fails this run only; the periodic work stays scheduled.
            if (response?.status == "success") Result.success() else Result.failure()
        } catch (e: Exception) {
            // Any exception, from the network or from parsing, asks WorkManager to run this work
            // again after its backoff.
            Log.e("HEARTBEAT", "Heartbeat Error: ${e.message}")
            Result.retry()
        }
    }
}
