/*
 * Command-line driver that configures the singleton from its arguments, opens the channel, then
 * sends one XML request to a named interface a set number of times, at least five seconds apart.
 * Each reply is printed.
 */
package com.zenronix.hna;

public class ConnectTest {
    
    public static void main(String[] args) {
        
        long lastSendTime = 0;
        int sendCount = 0;

        // getInstance triggers the static initializer, so the library loads even before the
        // argument check.
        ConnectMgr cmgr = ConnectMgr.getInstance();
        
        if(args.length < 4)
        {
            System.out.println("ParaError: jar LocalIp ServiceAddress InterfaceName xmlIn [Times(1)]");
            System.out.println("Exp: java -jar com.zenronix.hna.jar 192.168.161.92 http://192.168.161.92:7820 BalanceQuery \"<HPNO>100001</HPNO>\"");
            return;
        }
        
        cmgr.setSystemId(0x0b);
        cmgr.setBingip(args[0]);
        cmgr.setServiceAddress(args[1]);
        cmgr.setHpno("");        
        // Send is only reached if InitConnect returns 0.
        if(cmgr.InitConnect() != 0)
        {
            System.out.println("InitConnect Error! ");
            return;
        }
        
        String xmlIn = args[3];
        int times = 1;
        StringBuilder xmlOut = new StringBuilder();
        
        if(args.length > 4)
        {
            times = Integer.parseInt(args[4]);
            System.out.println("Will Send : " + times + " Times.");
        }
        
        try
        {
            while(true)
            {
                // lastSendTime starts at 0, so the first send is immediate, and later ones come 5
                // to about 6 seconds apart because of the one-second polling.
                if((System.currentTimeMillis() - lastSendTime) < 5000)
                {
                    Thread.sleep(1000);
                    continue;
                }
                // Empties the buffer so each printout holds only this reply.
                xmlOut.delete(0, xmlOut.length());
                lastSendTime = System.currentTimeMillis();
                System.out.println("==========================================================================");
                // Post-increment: the first banner shows 0, and sendCount becomes 1.
                System.out.println("======================    The " + (sendCount++) + " Time Send Message  =======================");
                
                if(cmgr.Send(args[2], xmlIn, xmlOut) != 0)
                {
                    System.out.println("Send Message Error! ");
                }
                
                System.out.println("Return Value: " + xmlOut.toString());
                
                // With times = 3, sends run at sendCount 0, 1 and 2, then 3 ends the loop; a times
                // of 0 or less still sends once.
                if(sendCount >= times)
                {
                    break;
                }
            }
        }
        catch (Exception e) {
            // Also catches InterruptedException from Thread.sleep.
            e.printStackTrace();
        }
    }
}
