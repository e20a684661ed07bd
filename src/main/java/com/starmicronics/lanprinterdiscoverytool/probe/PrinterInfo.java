package com.starmicronics.lanprinterdiscoverytool.probe;

/** 
 * Stores information about a discovered printer. Includes
 * fields for version, IP address, MAC address, model, and unique ID. 
 */
public final class PrinterInfo {
    /**
     * Digits after "RS", such as "4.0.0". PrinterSearch uses this to choose the newer of two
     * responses.
     */
    private String version;
    private String ip;
    /**
     * Uppercase colon-separated hex, used as the duplicate key during search.
     */
    private String mac;
    private String model;
    /**
     * Null if the response ended before the field; "" if reading it failed.
     */
    private String uniqueId;

    /** Sets the protocol version reported in the response. */
    public final void setVersion(String version) { 
        // Values are not synchronized; instances are shared across threads only after join.
        this.version = version; 
    }

    /** Sets the MAC address of the printer. */
    public final void setMac(String mac) { 
        this.mac = mac; 
    }

    /** Sets the IP address of the printer. */
    public final void setIp(String ip) { 
        this.ip = ip; 
    }

    /** Sets the model of the printer. */
    public final void setModel(String model) { 
        this.model = model; 
    }

    /** Sets the unique ID of the printer. */
    public final void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    /** Gets the protocol version reported in the response. */
    public final String getVersion() { 
        return version; 
    }

    /** Gets the IP address of the printer. */
    public final String getIp() { 
        return ip; 
    }

    /** Gets the MAC address of the printer. */
    public final String getMac() { 
        return mac; 
    }

    /** Gets the model of the printer. */
    public final String getModel() { 
        return model; 
    }

    /** Gets the unique ID of the printer. */
    public final String getUniqueId() { 
        return uniqueId; 
    }
}
