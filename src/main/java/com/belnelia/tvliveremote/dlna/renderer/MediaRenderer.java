/*
 * Builds a UPnP device in code rather than from a description file. The constructor sets the
 * identity from Build and adds three services. Each service's SCPD XML is generated from its
 * action table by scpd and dataType, which turn each argument entry into an argument element and a
 * typed state variable. setActionListener restores mConnectionManager after every change, so
 * ConnectionManager is always answered locally.
 */
package com.belnelia.tvliveremote.dlna.renderer;

import android.os.Build;

import org.cybergarage.upnp.Action;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.Service;
import org.cybergarage.upnp.control.ActionListener;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * UPnP MediaRenderer:1 device with the AVTransport, RenderingControl and ConnectionManager
 * services. AVTransport and RenderingControl requests go to the action listener the owner sets;
 * ConnectionManager requests are answered here.
 */
public class MediaRenderer extends Device {

    /**
     * These are the types announced in the device description; the three service types are also
     * the keys getService looks services up by.
     */
    public static final String DEVICE_TYPE = "urn:schemas-upnp-org:device:MediaRenderer:1";
    public static final String AVTRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1";
    public static final String RENDERING_CONTROL = "urn:schemas-upnp-org:service:RenderingControl:1";
    public static final String CONNECTION_MANAGER = "urn:schemas-upnp-org:service:ConnectionManager:1";

    /** What the player and the image screen take. */
    private static final String SINK_PROTOCOL_INFO = "http-get:*:video/mp4:*,http-get:*:video/mpeg:*,"
            + "http-get:*:video/mp2t:*,http-get:*:video/x-matroska:*,http-get:*:video/x-flv:*,"
            + "http-get:*:application/x-mpegURL:*,http-get:*:audio/mpeg:*,http-get:*:audio/mp4:*,"
            + "http-get:*:image/jpeg:*,http-get:*:image/png:*,http-get:*:image/gif:*";

    // Each action: its name, then "in|out ArgumentName RelatedStateVariable" per argument.
    private static final String[][] AVTRANSPORT_ACTIONS = {
            {"SetAVTransportURI", "in InstanceID A_ARG_TYPE_InstanceID", "in CurrentURI AVTransportURI",
                    "in CurrentURIMetaData AVTransportURIMetaData"},
            {"GetMediaInfo", "in InstanceID A_ARG_TYPE_InstanceID", "out NrTracks NumberOfTracks",
                    "out MediaDuration CurrentMediaDuration", "out CurrentURI AVTransportURI",
                    "out CurrentURIMetaData AVTransportURIMetaData", "out NextURI NextAVTransportURI",
                    "out NextURIMetaData NextAVTransportURIMetaData", "out PlayMedium PlaybackStorageMedium",
                    "out RecordMedium RecordStorageMedium", "out WriteStatus RecordMediumWriteStatus"},
            {"GetTransportInfo", "in InstanceID A_ARG_TYPE_InstanceID",
                    "out CurrentTransportState TransportState", "out CurrentTransportStatus TransportStatus",
                    "out CurrentSpeed TransportPlaySpeed"},
            {"GetPositionInfo", "in InstanceID A_ARG_TYPE_InstanceID", "out Track CurrentTrack",
                    "out TrackDuration CurrentTrackDuration", "out TrackMetaData CurrentTrackMetaData",
                    "out TrackURI CurrentTrackURI", "out RelTime RelativeTimePosition",
                    "out AbsTime AbsoluteTimePosition", "out RelCount RelativeCounterPosition",
                    "out AbsCount AbsoluteCounterPosition"},
            {"GetDeviceCapabilities", "in InstanceID A_ARG_TYPE_InstanceID",
                    "out PlayMedia PossiblePlaybackStorageMedia", "out RecMedia PossibleRecordStorageMedia",
                    "out RecQualityModes PossibleRecordQualityModes"},
            {"GetTransportSettings", "in InstanceID A_ARG_TYPE_InstanceID", "out PlayMode CurrentPlayMode",
                    "out RecQualityMode CurrentRecordQualityMode"},
            {"Stop", "in InstanceID A_ARG_TYPE_InstanceID"},
            {"Play", "in InstanceID A_ARG_TYPE_InstanceID", "in Speed TransportPlaySpeed"},
            {"Pause", "in InstanceID A_ARG_TYPE_InstanceID"},
            {"Seek", "in InstanceID A_ARG_TYPE_InstanceID", "in Unit A_ARG_TYPE_SeekMode",
                    "in Target A_ARG_TYPE_SeekTarget"},
            {"Next", "in InstanceID A_ARG_TYPE_InstanceID"},
            {"Previous", "in InstanceID A_ARG_TYPE_InstanceID"},
    };

    /**
     * Every RenderingControl action takes InstanceID and Channel, so these two state variables
     * appear once each in the generated table; Volume and Mute each serve a get and a set action.
     */
    private static final String[][] RENDERING_CONTROL_ACTIONS = {
            {"GetVolume", "in InstanceID A_ARG_TYPE_InstanceID", "in Channel A_ARG_TYPE_Channel",
                    "out CurrentVolume Volume"},
            {"SetVolume", "in InstanceID A_ARG_TYPE_InstanceID", "in Channel A_ARG_TYPE_Channel",
                    "in DesiredVolume Volume"},
            {"GetMute", "in InstanceID A_ARG_TYPE_InstanceID", "in Channel A_ARG_TYPE_Channel",
                    "out CurrentMute Mute"},
            {"SetMute", "in InstanceID A_ARG_TYPE_InstanceID", "in Channel A_ARG_TYPE_Channel",
                    "in DesiredMute Mute"},
    };

    /**
     * Only GetCurrentConnectionInfo takes an input, and its ConnectionID must be 0 for
     * mConnectionManager to answer.
     */
    private static final String[][] CONNECTION_MANAGER_ACTIONS = {
            {"GetProtocolInfo", "out Source SourceProtocolInfo", "out Sink SinkProtocolInfo"},
            {"GetCurrentConnectionIDs", "out ConnectionIDs CurrentConnectionIDs"},
            {"GetCurrentConnectionInfo", "in ConnectionID A_ARG_TYPE_ConnectionID",
                    "out RcsID A_ARG_TYPE_RcsID", "out AVTransportID A_ARG_TYPE_AVTransportID",
                    "out ProtocolInfo A_ARG_TYPE_ProtocolInfo",
                    "out PeerConnectionManager A_ARG_TYPE_ConnectionManager",
                    "out PeerConnectionID A_ARG_TYPE_ConnectionID", "out Direction A_ARG_TYPE_Direction",
                    "out Status A_ARG_TYPE_ConnectionStatus"},
    };

    /** One connection (0), a sink that is always ready. */
    private final ActionListener mConnectionManager = new ActionListener() {
        @Override
        public boolean actionControlReceived(Action action) {
            // Dispatches on the action name. Returning true sends the filled-in out arguments
            // back; returning false sends the status set just before.
            String name = action.getName();
            if ("GetProtocolInfo".equals(name)) {
                // An empty Source list: the device only receives media.
                action.setArgumentValue("Source", "");
                action.setArgumentValue("Sink", SINK_PROTOCOL_INFO);
            } else if ("GetCurrentConnectionIDs".equals(name)) {
                action.setArgumentValue("ConnectionIDs", "0");
            } else if ("GetCurrentConnectionInfo".equals(name)) {
                // Any other ID, for example 3, fails with status 706 and no output values.
                if (action.getArgumentIntegerValue("ConnectionID") != 0) {
                    action.setStatus(706);
                    return false;
                }
                action.setArgumentValue("RcsID", 0);
                action.setArgumentValue("AVTransportID", 0);
                action.setArgumentValue("ProtocolInfo", "");
                action.setArgumentValue("PeerConnectionManager", "");
                // No peer is recorded for connection 0, so the peer manager is empty and the peer
                // ID is -1.
                action.setArgumentValue("PeerConnectionID", -1);
                action.setArgumentValue("Direction", "Input");
                action.setArgumentValue("Status", "OK");
            } else {
                // Unknown names fail with 401, the UPnP code for an invalid action.
                action.setStatus(401);
                return false;
            }
            return true;
        }
    };

    public MediaRenderer() {
        // The friendly name is fixed, while manufacturer and model come from the running device's
        // Build values.
        setDeviceType(DEVICE_TYPE);
        setFriendlyName("MediaRenderer");
        setManufacturer(Build.MANUFACTURER);
        setModelName(Build.MODEL);
        // Each service gets its URLs and its SCPD from service(), so the three differ only in
        // type, name and action table.
        addService(service(AVTRANSPORT, "AVTransport", AVTRANSPORT_ACTIONS));
        addService(service(RENDERING_CONTROL, "RenderingControl", RENDERING_CONTROL_ACTIONS));
        addService(service(CONNECTION_MANAGER, "ConnectionManager", CONNECTION_MANAGER_ACTIONS));
        // This is set after addService, because getService finds only services already added.
        getService(CONNECTION_MANAGER).setActionListener(mConnectionManager);
    }

    @Override
    public void setActionListener(ActionListener listener) {
        // The inherited call may reach every service, so mConnectionManager is put back
        // afterwards; ConnectionManager stays answered here whatever listener the owner sets.
        super.setActionListener(listener);
        getService(CONNECTION_MANAGER).setActionListener(mConnectionManager);
    }

    /** The port of the renderer's HTTP server (description, SCPDs, control). */
    public int getDlnaPort() {
        return getHTTPPort();
    }

    /**
     * Derives all URLs from the short name: "AVTransport" gives serviceId
     * urn:upnp-org:serviceId:AVTransport, SCPD /AVTransport/scpd.xml, control /AVTransport/control
     * and events /AVTransport/event.
     */
    private static Service service(String type, String name, String[][] actions) {
        Service service = new Service();
        service.setServiceType(type);
        service.setServiceID("urn:upnp-org:serviceId:" + name);
        service.setSCPDURL("/" + name + "/scpd.xml");
        service.setControlURL("/" + name + "/control");
        service.setEventSubURL("/" + name + "/event");
        // The SCPD is parsed from the generated XML, which gives the service its actions and state
        // variables.
        service.loadSCPD(scpd(actions));
        return service;
    }

    /**
     * Writes one action element per table row and collects each related state variable in a
     * LinkedHashMap. A variable used by several actions, such as A_ARG_TYPE_InstanceID, therefore
     * appears once in serviceStateTable, in the order it was first met.
     */
    private static String scpd(String[][] actions) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n");
        xml.append("<scpd xmlns=\"urn:schemas-upnp-org:service-1-0\">");
        xml.append("<specVersion><major>1</major><minor>0</minor></specVersion><actionList>");
        Map<String, String> variables = new LinkedHashMap<String, String>();
        for (String[] action : actions) {
            xml.append("<action><name>").append(action[0]).append("</name><argumentList>");
            for (int i = 1; i < action.length; i++) {
                // "in CurrentURI AVTransportURI" splits into direction in, argument CurrentURI and
                // variable AVTransportURI. Each entry must hold these three space-separated words,
                // since reading arg[2] from a shorter split throws.
                String[] arg = action[i].split(" ");
                xml.append("<argument><name>").append(arg[1]).append("</name><direction>").append(arg[0])
                        .append("</direction><relatedStateVariable>").append(arg[2])
                        .append("</relatedStateVariable></argument>");
                // A put on a repeated key writes the same type again, since dataType depends only
                // on the name, and the key keeps its first position.
                variables.put(arg[2], dataType(arg[2]));
            }
            xml.append("</argumentList></action>");
        }
        xml.append("</actionList><serviceStateTable>");
        for (Map.Entry<String, String> variable : variables.entrySet()) {
            xml.append("<stateVariable sendEvents=\"no\"><name>").append(variable.getKey())
                    .append("</name><dataType>").append(variable.getValue()).append("</dataType></stateVariable>");
        }
        xml.append("</serviceStateTable></scpd>");
        return xml.toString();
    }

    /**
     * Maps a state variable name to its UPnP data type. InstanceID, NumberOfTracks and
     * CurrentTrack are ui4; the two counter positions and the connection, RCS and transport IDs
     * are i4; Volume is ui2 and Mute is boolean. Everything else is string, for example
     * TransportState or RelativeTimePosition.
     */
    private static String dataType(String variable) {
        if (variable.equals("A_ARG_TYPE_InstanceID") || variable.equals("NumberOfTracks")
                || variable.equals("CurrentTrack")) {
            return "ui4";
        } else if (variable.endsWith("CounterPosition") || variable.equals("A_ARG_TYPE_ConnectionID")
                || variable.equals("A_ARG_TYPE_RcsID") || variable.equals("A_ARG_TYPE_AVTransportID")) {
            return "i4";
        } else if (variable.equals("Volume")) {
            return "ui2";
        } else if (variable.equals("Mute")) {
            return "boolean";
        }
        return "string";
    }
}
