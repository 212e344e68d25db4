package nlsn.emm.vpn.model
