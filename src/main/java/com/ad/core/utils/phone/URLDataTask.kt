/*
 * Runs one HTTP request off the main thread and hands a typed result back on the main dispatcher.
 * Each execute variant launches a coroutine on Dispatchers.Main, switches to Dispatchers.Default
 * for the blocking call through Utils, then turns the outcome or any thrown exception into a
 * ResultIO before invoking the callback. The launched Job is kept in a single field, so a second
 * execute overwrites the earlier handle and cancel reaches only the latest one. Failures normally
 * pass through failure, which logs the error code.
 */
package com.ad.core.utils.phone

import com.obleno.common.SDKError
import com.obleno.common.Utils
import com.obleno.common.exceptions.Not2xxHTTPStatusCodeException
import com.obleno.common.log.LogType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import logging.Logger
import network.ApiResponse
import java.io.IOException
import java.io.InterruptedIOException
import java.net.MalformedURLException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException

/**
 * JvmOverloads gives Java callers overloads that drop trailing defaulted parameters; timeout
 * defaults to 60000 and, like headers and body, is passed to Utils as is.
 */
class URLDataTask @JvmOverloads constructor(val urlString: String,
                  val httpMethod: Utils.HttpMethodEnum = Utils.HttpMethodEnum.GET,
                  val headers: Map<String, String>? = null,
                  val body: ByteArray? = null,
                  val timeout: Int? = 60000) {

    /**
     * Null until an execute method runs, so cancel does nothing before then.
     */
    private var job: Job? = null

    fun cancel(){
        // Cancelling during the request surfaces as a CancellationException inside execute, which
        // is caught and reported to the callback as REQUEST_CANCELED.
        job?.cancel()
    }

    fun execute(callback: ((URLDataTask, ResultIO<Pair<String,  Map<String, List<String>>>, Error>) -> Unit)? = null) {

        // Launching on Main makes the callback at the end run on the main thread, while
        // withContext moves the blocking call off it.
        job = CoroutineScope(Dispatchers.Main).launch {
            val res = try {
                withContext(Dispatchers.Default) {
                        val response = Utils.synchronousApiCall(
                            urlString,
                            httpMethod,
                            headers,
                            body,
                            timeout
                        )
                        // A null response and a null first element both end in
                        // BAD_DATA_FROM_REMOTE.
                        val data = response?.first
                        // Logging runs only after the call returns, so requests that throw are not
                        // logged here.
                        Logger.log(LogType.v, "URLDataTask", "httpMethod: $httpMethod , url: $urlString")
                        headers?.forEach { h ->
                            Logger.log(LogType.v, "URLDataTask", "url: $urlString, Header: ${h.key} -> ${h.value}")
                        }
                        if (data != null) {
                            // The non-null assertion holds because a non-null data implies a
                            // non-null response.
                            ResultIO.Success(Pair(data, response!!.second))
                        } else {
                            failure(SDKError.SDKErrorCode.BAD_DATA_FROM_REMOTE)
                        }


                }

            } catch (e: MalformedURLException) {
                // Order matters: MalformedURLException, UnknownHostException and
                // InterruptedIOException, including its subclass SocketTimeoutException, are all
                // IOExceptions, so they must come before the IOException clause or they would be
                // reported as REQUEST_INTERRUPTED.
                failure(SDKError.SDKErrorCode.MALFORMED_URL)
            } catch (e: SocketTimeoutException) {
                failure(SDKError.SDKErrorCode.REQUEST_TIMEOUT)
            } catch (e: UnknownHostException) {
                failure(SDKError.SDKErrorCode.UNKNOWN_HOST)
            } catch (e: InterruptedIOException) {
                failure(SDKError.SDKErrorCode.REQUEST_CANCELED)
            } catch (e: CancellationException) {
                failure(SDKError.SDKErrorCode.REQUEST_CANCELED)
            } catch (e: IOException) {
                failure(SDKError.SDKErrorCode.REQUEST_INTERRUPTED)
            } catch (e: Not2xxHTTPStatusCodeException) {
                // Only 403 has its own code; for example 404 or 500 both map to
                // RESPONSE_HTTP_STATUS_CODE_NOT_HANDLED.
                if (e.httpStatusCode == 403) {
                    failure(SDKError.SDKErrorCode.RESPONSE_403_FORBIDDEN)
                } else {
                    failure(SDKError.SDKErrorCode.RESPONSE_HTTP_STATUS_CODE_NOT_HANDLED)
                }
            } catch (e: Exception) {
                // Any other error is reported without logging
                ResultIO.Failure(SDKError.buildSdkError(SDKError.SDKErrorCode.BAD_DATA_FROM_REMOTE))
            }

            // Reached for success and failure alike; passing the task lets one callback tell
            // several tasks apart.
            callback?.invoke(this@URLDataTask, res)
        }
    }

    /**
     * Same flow as execute, but uses Utils.apiCall and returns the whole ApiResponse instead of a
     * data and headers pair.
     */
    fun executeForApiResponse(callback: ((URLDataTask, ResultIO<ApiResponse, Error>) -> Unit)? = null) {

        job = CoroutineScope(Dispatchers.Main).launch {
            val res = try {
                withContext(Dispatchers.Default) {


                    val response = Utils.apiCall(
                        urlString,
                        httpMethod,
                        headers,
                        body,
                        timeout
                    )
                    Logger.log(LogType.v, "URLDataTask", "httpMethod: $httpMethod , url: $urlString")
                    headers?.forEach { h ->
                        Logger.log(LogType.v, "URLDataTask", "url: $urlString, Header: ${h.key} -> ${h.value}")
                    }

                    // Success requires only non-null data; the rest of the response is passed on
                    // unchecked.
                    if (response?.data != null) {
                        ResultIO.Success(response)
                    } else {
                        failure(SDKError.SDKErrorCode.BAD_DATA_FROM_REMOTE)
                    }

                }
            } catch (e: MalformedURLException) {
                failure(SDKError.SDKErrorCode.MALFORMED_URL)
            } catch (e: SocketTimeoutException) {
                failure(SDKError.SDKErrorCode.REQUEST_TIMEOUT)
            } catch (e: UnknownHostException) {
                failure(SDKError.SDKErrorCode.UNKNOWN_HOST)
            } catch (e: InterruptedIOException) {
                failure(SDKError.SDKErrorCode.REQUEST_CANCELED)
            } catch (e: CancellationException) {
                failure(SDKError.SDKErrorCode.REQUEST_CANCELED)
            } catch (e: IOException) {
                failure(SDKError.SDKErrorCode.REQUEST_INTERRUPTED)
            } catch (e: Not2xxHTTPStatusCodeException) {
                if (e.httpStatusCode == 403) {
                    failure(SDKError.SDKErrorCode.RESPONSE_403_FORBIDDEN)
                } else {
                    failure(SDKError.SDKErrorCode.RESPONSE_HTTP_STATUS_CODE_NOT_HANDLED)
                }
            } catch (e: Exception) {
                // Any other error is reported without logging
                ResultIO.Failure(SDKError.buildSdkError(SDKError.SDKErrorCode.BAD_DATA_FROM_REMOTE))
            }

            callback?.invoke(this@URLDataTask, res)
        }
    }
    /**
     * The type parameter lets one helper build failures for both result types; it logs at error
     * level, which the final catch-all clauses skip.
     */
    private fun<T> failure(code: SDKError.SDKErrorCode): ResultIO<T, Error> {
        Logger.log(LogType.e, "URLDataTask", code.toString())
        return ResultIO.Failure(SDKError.buildSdkError(code))
    }
}
