package org.eclipse.paho.mqttsn.gateway.core;

import java.util.Hashtable;

import org.eclipse.paho.mqttsn.gateway.utils.GWParameters;

/**
 * Topic ids and their topic names: the predefined ones from the configuration, and those that
 * clients register.
 */
public class TopicMappingTable {

    private Hashtable<Integer, String> topicIdTable;

    public void initialize() {
        topicIdTable = new Hashtable<Integer, String>(GWParameters.getPredefinedTopics());
    }

    public void assignTopicId(int topicId, String topicName) {
        topicIdTable.put(topicId, topicName);
    }

    public String getTopicName(int topicId) {
        return topicIdTable.get(topicId);
    }

    /**
     * The id of a topic name, or 0 when it has none.
     */
    public int getTopicId(String topicName) {
        for (Integer id : topicIdTable.keySet()) {
            if (topicIdTable.get(id).equals(topicName)) {
                return id;
            }
        }
        return 0;
    }
}
