/*
 * Stores push log records in the Room database and later uploads them, grouped by address, through
 * the app's HTTP client. Inserting and the read-and-group step both run through the thread pool's
 * executeOnDbThread. The DAO is taken from App's log database when the object is built, so App
 * must already be set up. Each address gets one updateMobileLogs call, and its callback decides
 * whether that address's rows are deleted.
 */
package ru.valvaria.a2fa.push

import ru.valvaria.a2fa.App
import ru.valvaria.a2fa.http.HttpClient

class PushLogManager {

    private val logMessageDao = App.instance().getLogDB().logMessageDao()

    fun saveLogToDb(logMessage: PushLogMessage) {
        App.instance().threadPool().executeOnDbThread {
            logMessageDao.insertAll(logMessage)
        }
    }

    fun sendLogs() {
        App.instance().threadPool().executeOnDbThread {
            val messages = logMessageDao.getAll()

            if (messages.isNotEmpty()) {
                val jasAddrToMsgs: MutableMap<String, ArrayList<HttpClient.UpdateMobileLogsRequest.Log>> = HashMap()
                for (message in messages) {
                    // Rows with an empty address are never grouped or sent, and nothing here
                    // deletes them.
                    if (message.address.isNotEmpty()) {
                        if (jasAddrToMsgs[message.address] == null) {
                            jasAddrToMsgs[message.address] = ArrayList()
                        }
                        jasAddrToMsgs[message.address]?.add(HttpClient.UpdateMobileLogsRequest.Log(message))
                    }
                }

                for (address in jasAddrToMsgs.keys) {
                    // The request tag is "updateMobileLogs." plus the address, so address "a"
                    // gives "updateMobileLogs.a".
                    App.instance().httpClient().updateMobileLogs("updateMobileLogs.$address", address, jasAddrToMsgs[address]) { message, e ->

                        // Stored logs are dropped after a successful upload or a 404 response
                        var needRemove = e == null
                        // A CodeError with any other status, such as 500, sets needRemove to
                        // false, and the rows stay for a later sendLogs call.
                        if (e is HttpClient.CodeError) {
                            needRemove = e.httpCode == 404
                        }

                        if (needRemove) {
                            val listMessages = jasAddrToMsgs[address]
                            if (listMessages != null) {
                                for (log in listMessages) {
                                    logMessageDao.deleteByAddress(address)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
