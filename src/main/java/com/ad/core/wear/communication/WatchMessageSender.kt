package com.ad.core.wear.communication

import android.content.Context

import com.ad.core.utils.common.ParcelableUtils

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.gms.wearable.Node
import com.google.android.gms.wearable.NodeClient
import com.google.android.gms.wearable.Wearable

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class WatchMessageSender(
    private val appContext: Context
) {
    /**
     * Sends a message to specific node with specific path. If no nodeId is specified, message will be broadcasted to all reachable nodes.
     */
    suspend fun sendMessage(path: String, nodeId: String? = null, message: WearableMessage? = null) = withContext(Dispatchers.IO) {
        val nodes = mutableSetOf<String>()
        val connectedNodes: Task<List<Node>> = Wearable.getNodeClient(appContext).connectedNodes
        // A null message is sent as an empty byte array, so nodes still receive the path.
        val inBytes = message?.let { ParcelableUtils.marshall(it) } ?: byteArrayOf()

        try {
            // Tasks.await blocks, hence Dispatchers.IO; if there are no connected nodes or the
            // lookup fails, nothing is sent.
            Tasks.await(connectedNodes).forEach { node -> nodes.add(node.id) }
            if (nodes.isEmpty())
                return@withContext
        } catch (e: Exception) {
            // Ignore failures
            return@withContext
        }

        try {
            // A null nodeId, or one that is not currently connected, falls back to broadcasting to
            // every connected node.
            if (nodeId != null && nodes.contains(nodeId)) {
                Tasks.await(
                    Wearable.getMessageClient(appContext)
                        .sendMessage(nodeId, path, inBytes)
                )
            } else {
                // Sends are awaited one after another, so the first failure skips the remaining
                // nodes.
                nodes.forEach { n ->
                    Tasks.await(
                        Wearable.getMessageClient(appContext)
                            .sendMessage(n, path, inBytes)
                    )
                }
            }
        } catch (e: Exception) {
            // Ignore failures
        }
    }

    /**
     * Returns all reachable nodes with their ids, or null if they cannot be read.
     */
    suspend fun getConnectedWearables(): List<Node>? = withContext(Dispatchers.IO) {
        return@withContext try {
            val nodeClient: NodeClient = Wearable.getNodeClient(appContext)
            Tasks.await(nodeClient.connectedNodes)
        } catch (e: Exception) {
            // Ignore failures
            null
        }
    }
}
