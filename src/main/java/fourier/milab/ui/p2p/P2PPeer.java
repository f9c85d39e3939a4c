/*
 * Holds one peer: its Bluetooth device, the identifier it announced and the P2PBleManager used to
 * reach it.
 */
package fourier.milab.ui.p2p;

import android.bluetooth.BluetoothDevice;

public class P2PPeer{

    private BluetoothDevice mDevice;

    private String mPeerIdentifier;

    private P2PBleManager mPeerCentral;

    public P2PPeer(BluetoothDevice device, String peerIdenitifer,  P2PBleManager peerCentra){

        mDevice = device;

        mPeerIdentifier = peerIdenitifer;

        mPeerCentral = peerCentra;
    }


    public BluetoothDevice getDevice(){
        return mDevice;
    }

    public P2PBleManager getPeerCentral(){
        return mPeerCentral;
    }

    public String getIdentifier(){
        return mPeerIdentifier;
    }

    /**
     * Only the identifier can change after construction.
     */
    public void setIdenitifer(String identifier){
        mPeerIdentifier = identifier;
    }

}
