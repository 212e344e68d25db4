/*
 * Keeps a single MQTT connection from the gateway to a broker and sits between that connection and
 * the MQTT-SN client interfaces. getInstance creates the one shared handler, and initialize must
 * run next: it builds the broker interface, the MQCP handler, the topic table and an hourly
 * event-report timer, and until then the timer and broker links are null. Control messages from
 * the dispatcher drive the lifecycle: type 11 connects, types 1 and 13 disconnect, type 5 checks
 * inactivity, type 6 reports events, type 10 releases client interfaces, and types 7 and 8 shut
 * down. Broker messages are acknowledged by QoS and handed to the MQCP handler. From the client
 * side, SEARCHGW is answered by broadcasting GWINFO, and PUBLISH is forwarded to the broker at QoS
 * 0. connectState and timeout are shared by all these paths: a CONNACK with return code 0 moves
 * the state to CONNECTED, and received traffic pushes timeout forward.
 */
package org.eclipse.paho.mqttsn.gateway.core;

import android.content.Context;

import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import org.eclipse.paho.mqttsn.gateway.broker.tcp.TCPBrokerInterface;
import org.eclipse.paho.mqttsn.gateway.client.ClientInterface;
import org.eclipse.paho.mqttsn.gateway.client.mesh.MeshClientInterface;
import org.eclipse.paho.mqttsn.gateway.exceptions.MqttsException;
import org.eclipse.paho.mqttsn.gateway.messages.Message;
import org.eclipse.paho.mqttsn.gateway.messages.control.ControlMessage;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttConnack;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttConnect;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttDisconnect;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttMessage;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttPingReq;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttPingResp;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttPubComp;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttPubRec;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttPubRel;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttPuback;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttPublish;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttSuback;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttUnsuback;
import org.eclipse.paho.mqttsn.gateway.messages.mqtts.MqttsAdvertise;
import org.eclipse.paho.mqttsn.gateway.messages.mqtts.MqttsGWInfo;
import org.eclipse.paho.mqttsn.gateway.messages.mqtts.MqttsMessage;
import org.eclipse.paho.mqttsn.gateway.messages.mqtts.MqttsPublish;
import org.eclipse.paho.mqttsn.gateway.messages.mqtts.MqttsSearchGW;
import org.eclipse.paho.mqttsn.gateway.timer.TimerService;
import org.eclipse.paho.mqttsn.gateway.utils.Address;
import org.eclipse.paho.mqttsn.gateway.utils.GWParameters;
import org.eclipse.paho.mqttsn.gateway.utils.GatewayAddress;
import org.eclipse.paho.mqttsn.gateway.utils.GatewayLogger;

//handles the messages received from the broker and dispatches the messages received from the clients
public class GatewayMsgHandler extends MsgHandler{
    
	private static String TAG= "GatewayMsgHandler";
	private TCPBrokerInterface brokerInterface;
	private GatewayAddress gatewayAddress; //the address of the gateway
	private TimerService timer;
	/**
	 * Absolute wall-clock deadline in milliseconds, after which a connected broker link counts as
	 * inactive. Every received MQTT or MQTT-SN message moves it forward, and initialize resets it
	 * to 0.
	 */
	private long timeout;
	private GWDispatcher gwDispatcher;
	private TopicMappingTable topicIdMappingTable; 
	private String clientId;
	/**
	 * Grows by 3600 on each event report and goes back to 0 once it reaches the checking period,
	 * at which point an inactivity check is queued.
	 */
	private long checkingCounter=0;  
	/**
	 * Read and written by initialize, connect, the CONNACK handler and disconnect. Only CONNECTED
	 * makes isConnected true.
	 */
	private OnHandlerEventListener.ConnectState connectState; 
	private Vector<ClientInterface> clientInterfacesVector;
	/**
	 * Lock object that guards building and releasing clientInterfacesVector, so the two never
	 * interleave.
	 */
	private Object lckClientInterfacesVector;	
	private OnHandlerEventListener listener;
	private Context appContext;
	private MqcpMsgHandler mqcpMsgHandler;
	/**
	 * Counts ping requests sent since the last PINGRESP or disconnect. Both of those reset it to
	 * 0.
	 */
	private  int nPingPending;
	private int maxPingPending;
	private static GatewayMsgHandler instance;
	
	
	/**
	 * Leaves the broker interface, address and timer null and sets the state to INIT, so the first
	 * initialize has no old connection to close.
	 */
	private GatewayMsgHandler(){
    	this.brokerInterface=null;
    	this.gatewayAddress=null;
    	this.timer=null;
    	this.connectState=OnHandlerEventListener.ConnectState.INIT;
    	this.lckClientInterfacesVector=new Object();
    	this.nPingPending=0;
    	this.maxPingPending=10; 
	}
	
	private GatewayMsgHandler(GatewayAddress gatewayAddress){
		this();
	}
	
	 /**
	  * Synchronized, so concurrent first calls create only one instance. Each call overwrites
	  * gatewayAddress, so the latest caller's address is the one used for timers and for new
	  * broker interfaces.
	  */
	 public synchronized static GatewayMsgHandler getInstance(GatewayAddress gatewayAddress){
	    if (instance==null){
	        instance=new GatewayMsgHandler(); 
	    }
	    instance.gatewayAddress=gatewayAddress;
        return instance;
	 }
	

	//---------------
	//inherited methods
	//-----------------
	@Override
	public void initialize(Context context){
		appContext=context;
		//create links to the components
		TCPBrokerInterface oldBrokerInterface=brokerInterface;
		// Replaces the broker interface on every initialize. The previous one is kept in
		// oldBrokerInterface so that a link still open in the CONNECTING or CONNECTED state can be
		// closed below.
		brokerInterface=new TCPBrokerInterface(gatewayAddress);;
		brokerInterface.setInvalidUser(false);
		// The MQCP handler gets this handler and the new broker interface, and it sends its topic
		// subscriptions through them after a CONNACK.
		mqcpMsgHandler=MqcpMsgHandler.getInstance(this,GWParameters.getGwId(),brokerInterface, appContext);
		timer=TimerService.getInstance();
		timeout=0;
		gwDispatcher=GWDispatcher.getInstance();
		// A fresh table on each initialize. handleMqttsPublish uses it to resolve predefined topic
		// ids into names.
		topicIdMappingTable=new TopicMappingTable();
		topicIdMappingTable.initialize();
		clientId = GWParameters.getGwId();
		
		// Re-initializing during a live or pending connection disconnects the old interface and
		// reports it. INIT and NOT_CONNECTED have nothing open, so they do nothing here.
		switch(connectState){
		case CONNECTING:
		case CONNECTED:
			oldBrokerInterface.disconnect();
			GatewayLogger.reportConnection(clientId,(byte)2,(byte)33);
			break;
		case INIT:
		case NOT_CONNECTED:
		default:
			break;
		}
		// The state is left NOT_CONNECTED whatever it was before, which lets a later control
		// message of type 11 pass its guard and connect.
		connectState = OnHandlerEventListener.ConnectState.NOT_CONNECTED;
		//periodic event report timer (type 6), every 3600 units
		timer.unregister(gatewayAddress,6);
		// Unregisters the type-6 timer before registering it again, so a repeated initialize
		// replaces the periodic event report rather than adding another one.
		timer.register(gatewayAddress,6,0,3600);		
	}
	
	//handles the control message from dispatches
	@Override
	public void handleControlMessage(ControlMessage message){
		// Dispatches on the control type. Types 2, 3, 4, 9 and 12 are accepted and ignored, and
		// any other unlisted value is logged as unknown.
		switch (message.getMsgType()){
			case 1:
				disconnect();
				break;
			case 5:
				handleCheckInactivity();
				break;
			case 6:
				handleEventReport();
				break;
			case 11:
			    // Skips connecting while a CONNECT is pending or a connection is established, so a
			    // second CONNECT is never sent on top of a live one.
			    if (connectState!=OnHandlerEventListener.ConnectState.CONNECTING && connectState!=OnHandlerEventListener.ConnectState.CONNECTED) {
			        if (brokerInterface==null){
			            brokerInterface=new TCPBrokerInterface(gatewayAddress); //restart broker interface
			        }
                    try{
		                    GatewayLogger.log(3,"GMH connecting " + GWParameters.getBrokerURL());
		                    // If initialize throws, connect is never reached and connectState
		                    // keeps its previous value.
		                    brokerInterface.initialize();
		                    this.connect();
                    }catch (MqttsException mqttse){
                        GatewayLogger.log(5,"GMH connecting error " + mqttse.toString());
                        mqttse.printStackTrace();
                    }
		            
			    }
				break;
			case 13: //disconnect from the network
			    disconnect();
			    break;   
			// Releases only the client interfaces; the broker connection is left as it is.
			case 10:
		        releaseClientVector();
			    break;
			// Types 7 and 8 both shut down, but only type 8 also tells the listener to shut down
			// the gateway client.
			case 7:
			    shutDown(7);
			    break;
			case 8:
			    shutDown(8);
			    break;
			case 2:
			case 3:
			case 4:
			case 9:
			case 12:
			    break;
			default:
				GatewayLogger.log(4,"GMH Control message of unknown type \""+message.getMsgType()+"\" received.");
		}
	}
	
	
	
	//handle the mqtt messages
	@Override
	public synchronized void handleMqttMessage(MqttMessage message){
		//update timer
		timeout=System.currentTimeMillis()+GWParameters.getKeepAlivePeriod()*3000/2; //add the time out
		//call corresponding handler according to the message type
		switch (message.getMsgType()){
			//mandatory Mqtt messages
			case MqttMessage.MQTT_CONNACK:
								// By this point the deadline has already moved, as it does for
								// every broker message: it is now plus 1.5 keep-alive periods, for
								// example 60 * 3000 / 2 = 90000 ms for a 60 s keep-alive. The
								// CONNACK is reported before its return code is checked.
								GatewayLogger.reportConnection(clientId,(byte)1,(byte)33);
								handleMqttConnack((MqttConnack) message);
								break;
			// QoS 1 and 2 publishes are acknowledged to the broker before their content goes to
			// the MQCP handler.
			case MqttMessage.MQTT_PUBLISH: 
								handleMqttPublish((MqttPublish) message);
								break;
			case MqttMessage.MQTT_PUBACK:  
								handleMqttPuback((MqttPuback) message);
								break;
			case MqttMessage.MQTT_PUBREC:  
								handleMqttPubRec((MqttPubRec) message);
								break;
			case MqttMessage.MQTT_PUBREL:   
								handleMqttPubRel((MqttPubRel) message);
								break;
			case MqttMessage.MQTT_PUBCOMP: 
								handleMqttPubComp((MqttPubComp) message);
								break;
			case MqttMessage.MQTT_SUBACK: 
								handleMqttSuback((MqttSuback) message);
								break;
			case MqttMessage.MQTT_UNSUBACK:
								handleMqttUnsuback((MqttUnsuback) message); 
								break;
			case MqttMessage.MQTT_PINGREQ: 
								handleMqttPingReq((MqttPingReq) message);
								break;
			case MqttMessage.MQTT_PINGRESP :
								handleMqttPingResp((MqttPingResp) message);
								break;
			//unsupported Mqtt messages
			case MqttMessage.MQTT_CONNECT:
			case MqttMessage.MQTT_SUBSCRIBE:
			case MqttMessage.MQTT_UNSUBSCRIBE:
			case MqttMessage.MQTT_DISCONNECT:
								break;
			default:
								GatewayLogger.log(4,"GMH Mqtt message of unknown type \""+message.getMsgType()+"\" received.");
		}
	}
	
	/**
	 * Uses the same deadline formula as handleMqttMessage, so client-side traffic also stops the
	 * broker link from being judged inactive. Unlike that method, this one is not synchronized.
	 */
	@Override
	public void handleMqttsMessage(MqttsMessage message){
		//update timer
		timeout=System.currentTimeMillis()+GWParameters.getKeepAlivePeriod()*3000/2; //add the time out
		//call corresponding handler according to the message type
		switch (message.getMsgType()){
			//optional Mqtts messages
			case 0: //ADVERTISE
							// ADVERTISE and GWINFO from other gateways are only logged.
							handleMqttsAdvertise((MqttsAdvertise) message);
							break;
			case 2: //GWINFO
							handleMqttsGWInfo((MqttsGWInfo) message);
							break;
			//mandatory Mqtts messages
			case 12: //PUBLISH
			    			handleMqttsPublish((MqttsPublish)message);
			    			break;
			    			
			
			case 1: //SEARCHGW
			    handleMqttsSearchGW((MqttsSearchGW)message);
			    break;
			//not implemented Mqtts messages
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 13:
			case 14:
			case 15:
			case 16:
			case 18:
			case 19:
			case 20:
			case 21:
			case 22:
			case 23:
			case 24:
			case 26:
			case 27:
			case 28:
			case 29:
							break;
			default:
							GatewayLogger.log(4,"GMH Mqtts message of unknown type \""+message.getMsgType()+"\" received.");
		}
	}

	/**
	 * Needs initialize to have set appContext, because each interface is initialized with it. A
	 * class that fails to load, instantiate or initialize is logged and skipped. If none succeeds,
	 * the method returns without publishing the vector, and the field keeps a new empty vector.
	 */
	public void initMqttsClientVector(){
    	synchronized(lckClientInterfacesVector){
    	    GatewayLogger.log(2,"GMH Initializing all available Client interfaces...");
			//retrieve class names of Client interfaces allowed by the platform on which the gateway is running
			String classes=GWParameters.getClientIntString();
			//instantiate an empty vector able to store and manage all the Client interfaces used by the Gateway 
			clientInterfacesVector=new Vector<ClientInterface>();
			//discriminate the class names and instantiate each client interfaces
			ClientInterface cInterface=null;
			// The parameter is a comma-separated list. Each token is expected to wrap the class
			// name in one delimiter character at each end.
			StringTokenizer tokenizedClasses=new StringTokenizer(classes,",");
			String className;
			boolean isInitialized=false;
			String tmpString;
			//instantiate classes and add them to the vector
			while(tokenizedClasses.hasMoreTokens()){
				tmpString=tokenizedClasses.nextToken();
				// Strips the first and last character, so a token such as "x.Y" wrapped in quotes
				// becomes x.Y. A one-character token makes substring throw, and none of the
				// catches below handle that.
				className=tmpString.substring(1,tmpString.length()-1);	
				cInterface=null;
				try{
					// Reflection needs an accessible no-argument constructor. A loaded class that
					// is not a ClientInterface raises a ClassCastException, which is not caught
					// here.
					cInterface=(ClientInterface)Class.forName(className).newInstance();
					cInterface.initialize(appContext);  
					GatewayLogger.log(2,"GMH "+cInterface.getClass().getName()+" initialized.");
					clientInterfacesVector.add(cInterface);
					isInitialized=true;					
				}catch(java.lang.IllegalAccessException iae){
					GatewayLogger.log(4,"GMH Failed to instantiate "+className+"."+iae.toString());
					iae.printStackTrace();				
					
				}catch(java.lang.InstantiationException ie){
					GatewayLogger.log(4,"GMH Failed to instantiate "+className+"."+ie.toString());
					ie.printStackTrace();
				}catch(java.lang.ClassNotFoundException cnfe){
					GatewayLogger.log(4,"GMH Failed to instantiate "+className+"."+cnfe.toString());
					cnfe.printStackTrace();
				}catch(MqttsException mqttse){
					GatewayLogger.log(4,"GMH Failed to initialize "+cInterface.getClass().getName() + mqttse.toString());
					mqttse.printStackTrace();
				}
			}
			// The vector is published to GWParameters only if at least one interface came up.
			if (!isInitialized){
				GatewayLogger.log(5,"GMH Failed to initialize at least one Client interface."+ "Gateway cannot start.");
				return;
			}
			//publish the list of initialized client interface
			GWParameters.setClientInterfacesVector(clientInterfacesVector);
    	}
		GatewayLogger.log(2,"Mqtts Gateway client interface started");
	}
	
	 public TCPBrokerInterface getBrokerInterface(){
	    return brokerInterface;
	}

	 /**
	  * Only one listener is held; a new call replaces the previous one. Every notification checks
	  * it for null first.
	  */
	 public void registerListener(OnHandlerEventListener listener){
		this.listener = listener;
	 }
	 
	//handles the Mqtt connack messages
	private void handleMqttConnack(MqttConnack message){
		GatewayLogger.log(2,"GMH Mqtt CONNACK message received.");
		//return OK or not
		if (message.getReturnCode()!=0)// if the CONNACK is not ok, set the connect state to NOT_CONNECTED
		{
			// On a refusal the type-5 inactivity timer stays registered. The next check finds the
			// handler not connected and unregisters it.
			GatewayLogger.log(5,"GMH Return Code of Mqtt CONNACK message it is not \"Connection Accepted\".");
			connectState = OnHandlerEventListener.ConnectState.NOT_CONNECTED;
			if (listener!=null) 
				listener.onStatusEvent(connectState);
			return;
		}else {
			// The MQCP handler is initialized and subscribes its topics only after the broker has
			// accepted the connection. The logger also receives this handler and the broker URL.
			connectState = OnHandlerEventListener.ConnectState.CONNECTED;	// if the CONNACK is ok, set our connectState to connected
			if (listener!=null) 
				listener.onStatusEvent(connectState);
			mqcpMsgHandler.initialize();
			mqcpMsgHandler.subscribeTopics();
			GatewayLogger.setGatewayMsgHandler(this, GWParameters.getBrokerURL());
			GatewayLogger.log(3, "GMH connected" );
		}
		
			
	}
	
	//handles the Mqtt pingreq messages
	private void handleMqttPingReq(MqttPingReq message){
		GatewayLogger.log(2,"GMH Mqtt PINGREQ message received.");
	}

	//handles the Mqtt pingresp messages
	private void handleMqttPingResp(MqttPingResp message){
		GatewayLogger.log(2,"GMH Mqtt PINGRESP message received.");
		// Any PINGRESP clears the pending-ping count.
		nPingPending=0;
	}
	
	//handles the Mqtt pubcomp messages
	private void handleMqttPubComp(MqttPubComp message){
		GatewayLogger.log(2,"GMH Mqtt PUBCOMP message received.");
		//nothing to do
	}

	//handles the Mqtt pubrec messages
	private void handleMqttPubRec(MqttPubRec message){
		
		// This is the second step of an outgoing QoS 2 publish: PUBREL goes back with the PUBREC's
		// message id.
		GatewayLogger.log(2,"GMH Mqtt PUBREC message received.");
		//answer with MqttPubRel
		sendMqttPubRel(message);
	}

	//handles the Mqtt pubrel messages
	private void handleMqttPubRel(MqttPubRel message){
		
		
		// PUBCOMP is sent before the PUBREL is passed on. A QoS 2 PUBLISH was already processed
		// when it arrived, so the MQCP handler sees both the PUBLISH and the PUBREL.
		GatewayLogger.log(2,"GMH Mqtt PUBREL message received.");
		//answer by sending a pubcomp
		sendMqttPubComp(message);
		processMqcpMsg(message);  
		
	}
	
	/**
	 * SUBACKs go to the subscription-acknowledgement path. Every other message, PUBLISH and PUBREL
	 * included, goes to the general MQCP handler.
	 */
	public void processMqcpMsg(MqttMessage message) 
	{
		if (message instanceof MqttSuback) 
			mqcpMsgHandler.handleSubAck((MqttSuback) message);
		else 
			mqcpMsgHandler.handleMqcpMsg(message);
	}

	//handles the Mqtt puback messages
	private void handleMqttPuback(MqttPuback message){
		GatewayLogger.log(2,"GMH Mqtt PUBACK message received.");
	}
	
	//acknowledges a Mqtt publish message according to its QoS and passes it to the MQCP handler
	private void handleMqttPublish(MqttPublish message){

		GatewayLogger.log(2,"GMH Mqtt PUBLISH message received.");
		// QoS 2 sends PUBREC, QoS 1 sends PUBACK and QoS 0 sends nothing, and each then processes
		// the message. Any other QoS value matches no case, so the message is neither acknowledged
		// nor processed.
		switch (message.getQos()){
			case 2:
									sendMqttPubRec(message);
									processMqcpMsg(message);
									break;
			case 1:
									sendMqttPubAck(message);
									processMqcpMsg(message);
									break;
			case 0:
									processMqcpMsg(message);   
									break;
		}
	}
	 
	//handles the Mqtt suback messages
	private void handleMqttSuback(MqttSuback message){
		
		// These SUBACKs answer the subscriptions that the MQCP handler makes after a CONNACK.
		GatewayLogger.log(2,"GMH Mqtt SUBACK message received.");
		processMqcpMsg(message); 
	}

	//handles the Mqtt unsuback messages
	private void handleMqttUnsuback(MqttUnsuback message){
		GatewayLogger.log(2,"GMH Mqtt UNSUBACK message received.");
	}
	


	//---------------------------------------------------
	//methods for managing the received Mqtts messages
	//---------------------------------------------------
	//handles the Mqtts advertise messages
	private void handleMqttsAdvertise(MqttsAdvertise message){
		
		GatewayLogger.log(2,"GMH Mqtts ADVERTISE message received.");
	}
	
	//handles the Mqtts gwinfo messages
	private void handleMqttsGWInfo(MqttsGWInfo message){

		GatewayLogger.log(2,"GMH Mqtts GWINFO message received.");
	}
	
	/**
	 * The requested radius is cast to a byte, and one GWINFO that carries the mesh address is
	 * broadcast with that radius through every registered client interface.
	 */
	private void handleMqttsSearchGW(MqttsSearchGW message) {

	    //retrieve radius from query message
	    byte radius= (byte)message.getRadius();
	    //broadcast a GWINFO through each Client interface
        Vector<ClientInterface> vector=GWParameters.getClientInterfaces();
        MqttsGWInfo gwInfo = new MqttsGWInfo(appContext);   //construct GWINFO message
        gwInfo.setGwAddress(GWParameters.getMeshAddress()); //using mesh address
        for (int i=0;i<vector.size();i++){
            ClientInterface tmpClientInt= (ClientInterface)vector.get(i);
            tmpClientInt.broadcastMsg(radius, gwInfo);
        }	    
	}
	//handles the  Mqtts publish messages
	//topic id types: 0 = normal, 1 = predefined, 2 = short name
	private void handleMqttsPublish(MqttsPublish message){
		// This switch only picks the log text. Normal and predefined types print the numeric id,
		// and every other type prints the short name.
		switch(message.getTopicIdType()){
			case 0:
				GatewayLogger.log(2,"GMH Mqtts PUBLISH message with \"QoS\" = \""+message.getQos()+"\" and \"TopicId\" = \""+message.getTopicId()+"\" received.");
				break;
			case 1:
				GatewayLogger.log(2,"GMH Mqtts PUBLISH message with \"QoS\" = \""+message.getQos()+"\" and \"TopicId\" = \""+message.getTopicId()+"\" (predefined topic Id) received.");
				break;
			default:
				GatewayLogger.log(2,"GMH Mqtts PUBLISH message with \"QoS\" = \""+message.getQos()+"\" and \"TopicId\" = \""+message.getShortTopicName()+"\" (short topic name) received.");
				break;
		}
		MqttPublish publish=new MqttPublish();
		String topicName;
		switch(message.getTopicIdType()){
			case 0:
				// Normal topic ids are refused on this path. Only predefined ids and short topic
				// names become an MQTT topic name.
				GatewayLogger.log(4,"GMH Topic Id type "+message.getTopicIdType()+" is invalid. Publish with \"QoS\" = \"-1\" supports only predefined topis Ids (topic Id type = \"1\") or short topic names (topic Id type = \"2\").");
				return;
			case 1:
				//check if the topicId is within the range of predefined topic ids
				if (message.getTopicId()>GWParameters.getPredfTopicIdSize()){
					GatewayLogger.log(4,"GMH Predefined topicId (\""+message.getTopicId()+"\") of the received Mqtts PUBLISH message is out of the range of predefined topic Ids [1,"+GWParameters.getPredfTopicIdSize()+"]. The message cannot be processed.");
					return;
				}
				topicName=topicIdMappingTable.getTopicName(message.getTopicId());
				if (topicName==null){
					GatewayLogger.log(4,"GMH Predefined topicId (\""+message.getTopicId()+"\") of the received Mqtts PUBLISH message does not exist. The message cannot be processed.");
					return;
				}
				publish.setTopicName(topicName);
				break;
			case 2:
				// The short topic name is used directly as the MQTT topic name, with no table
				// lookup.
				topicName=message.getShortTopicName();
				publish.setTopicName(topicName);
				break;
			default:
				GatewayLogger.log(4,"GMH Unknown topicIdType (\""+message.getTopicIdType()+"\"). The received Mqtts PUBLISH message cannot be processed.");
				return;
		}
		// Forwarded with QoS 0, no DUP and no RETAIN, whatever QoS the client used, so the broker
		// sends no acknowledgement back.
		publish.setDup(false);	
		publish.setQos(0);
		publish.setRetain(false);
		publish.setPayload(message.getData());
		GatewayLogger.log(2,"GMH Sending Mqtt PUBLISH message with \"QoS\" = \""+publish.getQos()+"\" and \"TopicName\" = \""+publish.getTopicName()+"\" to the broker.");
		try{
		    // A failed send drops the broker connection through disconnect.
		    brokerInterface.sendMsg(publish);
		}catch (MqttsException mqtse){
            mqtse.printStackTrace();
            GatewayLogger.log(5,"GMH Failed sending Mqtt PUBLISH message to the broker."+mqtse.toString());
            disconnect();
		}		
	}

	
	//initializes a Mqtt connection to the broker
	public void connect(){
        // Construct the MQTT CONNECT message
    	MqttConnect message = new MqttConnect();
    	// All CONNECT fields come from GWParameters. The client id is the gateway id that
    	// initialize stored.
    	message.setProtocolName(GWParameters.getProtocolName());
    	message.setProtocolVersion(GWParameters.getProtocolVersion());
        message.setWillRetain(GWParameters.isRetain());
        message.setWillQoS(GWParameters.getWillQoS());
        message.setWill(GWParameters.isWillFlag());
        message.setCleanStart(GWParameters.isCleanSession());
        message.setKeepAlive(GWParameters.getKeepAlivePeriod());
        message.setClientId(clientId);
        message.setWillTopic(GWParameters.getWillTopic()); 
        message.setWillMessage(GWParameters.getWillMessage());
        message.setAuthUserName(GWParameters.isUserNameFlag());
        message.setUserName(GWParameters.getUserName());
        message.setAuthPassword(GWParameters.isPasswordFlag());
        message.setPassword(GWParameters.getPassword());

        //send the message
		GatewayLogger.log(2,"GMH Establishing MQTT connection with the broker.");
		//inactivity check timer (type 5)
		timer.unregister(gatewayAddress, 5);
		// The inactivity timer is registered before the state changes. Unregistering first keeps
		// only one type-5 timer per connect.
		timer.register(gatewayAddress, 5,GWParameters.getKeepAlivePeriod());

		try{
		    // CONNECTING is set and reported before the send, and a later CONNACK moves it on. If
		    // the send throws, the state goes straight back to NOT_CONNECTED.
		    connectState = OnHandlerEventListener.ConnectState.CONNECTING;
		    if (listener!=null) 
				listener.onStatusEvent(connectState);
		    brokerInterface.sendMsg(message);
		}catch (MqttsException mqtse){	
			mqtse.printStackTrace();
			GatewayLogger.log(5,"GMH Failed to establish Mqtt connection with the broker."+mqtse.toString());
			connectState = OnHandlerEventListener.ConnectState.NOT_CONNECTED;
			if (listener!=null) 
				listener.onStatusEvent(connectState);
		}
	}
	
	/**
	 * A pending connection (CONNECTING) counts as not connected.
	 */
	public boolean isConnected(){
	    if (connectState == OnHandlerEventListener.ConnectState.CONNECTED)
	        return true;
	    return false;
	}
	
	
	//----------------
	//utility methods
	//----------------
	//send a Mqtt pubrel message
	private void sendMqttPubRel(MqttPubRec received){
		// The PUBREL reuses the PUBREC's message id. A send failure tears down the broker link.
		MqttPubRel message=new MqttPubRel();
		message.setMsgId(received.getMsgId());
		GatewayLogger.log(2,"GMH Sending MqttPubRel to the broker.");
		try{
			brokerInterface.sendMsg(message);
		}catch (MqttsException mqtte){
			mqtte.printStackTrace();
			GatewayLogger.log(5,"GMH Failed sending Mqtt MqttPubRel message to the broker."+mqtte.toString());
			disconnect();
		}
		
	}

	//send a Mqtt pubcomp message
	private void sendMqttPubComp(MqttPubRel received){
		// The PUBCOMP carries the PUBREL's message id. A send failure disconnects.
		MqttPubComp message=new MqttPubComp();
		message.setMsgId(received.getMsgId());
		GatewayLogger.log(2,"GMH Sending MqttPubComp to the broker.");
		try{
			brokerInterface.sendMsg(message);
		}catch (MqttsException mqtte){
			mqtte.printStackTrace();
			GatewayLogger.log(5,"GMH Failed sending Mqtt PUBCOM message to the broker."+mqtte.toString());
			disconnect();
		}
		
	}

	//send a Mqtt pubrec message
	private void sendMqttPubRec(MqttPublish received){
		// The PUBREC carries the PUBLISH's message id. A send failure disconnects.
		MqttPubRec message = new MqttPubRec(received.getMsgId());
		GatewayLogger.log(2,"GMH Sending MqttPubRec to the broker.");
		try{
			brokerInterface.sendMsg(message);
		}catch (MqttsException mqtte){
			mqtte.printStackTrace();
			GatewayLogger.log(5,"GMH Failed sending Mqtt MqttPubRec message to the broker."+mqtte.toString());
			disconnect();
		}
		
	}

	//checks whether the broker connection is still alive and disconnects
	//if nothing has been received within the keep alive timeout
	private void handleCheckInactivity(){
		// Runs on type-5 ticks and on checks queued by handleEventReport.
		GatewayLogger.log(2,"GMH CHECK_INACTIVITY");
		//if the connection doesn't exist anymore
		if (!isConnected()){
			GatewayLogger.log(2,"GMH connection already lost");
			timer.unregister(gatewayAddress,5);
			
			return;
		}
		
		// timeout is 1.5 keep-alive periods after the last received message. With a 60 s
		// keep-alive the log reads 90 seconds.
		if (System.currentTimeMillis()>timeout){
			//keep alive timeout is expired, the connection is lost
			GatewayLogger.log(2,"GMH Client is inactive for more than "+GWParameters.getKeepAlivePeriod()*3/2+" seconds");
			disconnect();
		}
	}


	//schedules the MQCP data message and periodically triggers an inactivity check
	private void handleEventReport(){
		// Runs on each type-6 tick. It schedules an MQCP data message every time, but it queues an
		// inactivity check only once the counter reaches the checking period.
		GatewayLogger.log(2,"GMH Event Report");
		mqcpMsgHandler.scheduleMqcpDataMessage();
		
        checkingCounter+=3600L;
        
        // With a checking period of 7200, the counter goes 3600 then 7200, so every second tick
        // queues a check. Any period of 3600 or less queues one on every tick.
        if (checkingCounter>=GWParameters.getCkeckingPeriod()){
            sendCheckInactivity();
            checkingCounter=0;
        }
	}

	//send an advertise message
  	private void sendMqttsAdvertise(){
    	// Broadcasts with no radius to every client interface, carrying the gateway id and the
    	// advertise period.
    	MqttsAdvertise gwMsg = new MqttsAdvertise();
		gwMsg.setGwId(GWParameters.getGwId());
		gwMsg.setDuration(GWParameters.getAdvPeriod());
		
		//send the message to all the Client interfaces
		Vector<ClientInterface> vector=GWParameters.getClientInterfaces();
		for (int i=0;i<vector.size();i++){
			ClientInterface tmpClientInt= (ClientInterface)vector.get(i);
			tmpClientInt.broadcastMsg(gwMsg);
		}	
		GatewayLogger.log(2,"GMH Mqtts ADVERTISE message was broadcasted to the network.");

	}
	
	/**
	 * The arguments are reordered for the MQCP handler: hhId, wakeUpInterval, sessionId, piId,
	 * status, timeStamp.
	 */
	public void sendHouseholdAckToPi(String hhId, String piId, String sessionId, int status, int wakeUpInterval, long timeStamp) {
		mqcpMsgHandler.sendGwHouseholdAck(hhId, wakeUpInterval, sessionId, piId, status, timeStamp);
	}
	public void sendProvisioningRequestToPi(String sessionId){
		// Sent with the mesh address as its source.
		mqcpMsgHandler.sendGwProvisionMessage(sessionId, GWParameters.getMeshAddress(), (byte)0); //send from mesh address
	}
	
	//sends a Mqtt ping request to the broker
	private void sendMqttPingReq(){
		// Counted before the send, so a failed send still raises the pending count. Unlike the
		// other sends, a failure here does not disconnect.
		nPingPending++;
		//send a pingreq           
		MqttPingReq pingreq=new MqttPingReq();
		GatewayLogger.log(2,"GMH Sending MqttPingReq to the broker.");
   		try{
   			brokerInterface.sendMsg(pingreq);
   		}catch (MqttsException mqtte){
   			mqtte.printStackTrace();
   			GatewayLogger.log(5,"GMH Failed sending Mqtt PINGREQ message to the broker."+mqtte.toString());
   		}
	}
	
	//sends a Mqtt puback to the broker
	private void sendMqttPubAck(MqttPublish message){
		// The PUBACK carries the PUBLISH's message id. A send failure disconnects.
		MqttPuback pubAck=new MqttPuback(message.getMsgId());
		GatewayLogger.log(2,"GMH Sending MqttPubAck to the broker.");
		try{
			brokerInterface.sendMsg(pubAck);
		}catch (MqttsException mqtte){
			mqtte.printStackTrace();
			GatewayLogger.log(5,"GMH Failed sending Mqtt PUBACK message to the broker."+mqtte.toString());
			disconnect();
		}
	}
	
	//check inactivity
	private void sendCheckInactivity(){
	
	// Instead of checking directly, this wraps a type-5 control message in an envelope of type 3
	// with no address and queues it on the dispatcher. Type 5 is the one handleControlMessage maps
	// to handleCheckInactivity.
	Message msg;
    ControlMessage controlMessage;
		//send check inactivity control message (type 5) to the dispatcher
    msg=new Message((Address)null); 
	msg.setType(3);
	controlMessage=new ControlMessage();
	controlMessage.setMsgType(5);
	msg.setControlMessage(controlMessage);
	gwDispatcher.putMessage(msg);  	
	}
	
	
	//-----------------
	//shut down methods
	//-----------------	
	private void releaseClientVector(){
        // Only mesh interfaces are stopped; the others are just dropped. The shared GWParameters
        // reference is cleared before the vector is emptied, and the field is nulled so a second
        // call does nothing.
        synchronized(lckClientInterfacesVector){
        	if (clientInterfacesVector!=null){
            Iterator<ClientInterface> iter=clientInterfacesVector.iterator();
            ClientInterface cInterface;
            while(iter.hasNext()){
                cInterface=iter.next();
				if (cInterface instanceof MeshClientInterface) {
					MeshClientInterface meshClient=(MeshClientInterface)cInterface;
					meshClient.stop();
				}
            }
            GWParameters.setClientInterfacesVector(null);
            clientInterfacesVector.removeAllElements();
            clientInterfacesVector=null;
        	}    
	}
    }
	
    /**
     * Stops the event-report timer, drops the broker link, then releases the client interfaces.
     * Only type 8 notifies the listener.
     */
    private void shutDown(int type){
        GatewayLogger.log(2,"GMH Control SHUT_DOWN message received.");
        
        //unregister from timer
        timer.unregister(gatewayAddress,6);
        //disconnect and stop Mesh Client Interfaces
        disconnect();
        releaseClientVector();
        
        
        if (listener!=null && type == 8)
        	listener.onCommandEvent(OnHandlerEventListener.ActivityEvent.SHUTDOWNGWCLIENT);
           
    }

    private void disconnect(){
    	// The pending-ping count, the listener notification and the timer removal happen on every
    	// call, even when nothing is connected.
    	nPingPending=0;
    	
    	if (listener!=null)
    	 listener.onStatusEvent(OnHandlerEventListener.ConnectState.NOT_CONNECTED); 
    	
    	GatewayLogger.log(3, "GMH disconnected" );
    	
    	timer.unregister(gatewayAddress, 5);
    	// The broker link is torn down only when CONNECTED or CONNECTING. In INIT or NOT_CONNECTED
    	// the state is left unchanged.
    	if (connectState==OnHandlerEventListener.ConnectState.CONNECTED || connectState==OnHandlerEventListener.ConnectState.CONNECTING) {
    		// Marked not running before the DISCONNECT is sent. A failure to send is swallowed so
    		// that the socket is still closed and the state is still reset.
    		brokerInterface.setRunning(false);
            //send a disconnect to the broker
      	    MqttDisconnect disconnect=new MqttDisconnect();
      	    GatewayLogger.log(2,"GMH Sending Mqtt DISCONNECT message to the broker.");
      		try{
      			brokerInterface.sendMsg(disconnect);
      		}catch (MqttsException mqtte){}
      		brokerInterface.disconnect();
      		GatewayLogger.reportConnection(clientId,(byte)2,(byte)33);
      		connectState = OnHandlerEventListener.ConnectState.NOT_CONNECTED;
      	}		
    }
    
    
}
