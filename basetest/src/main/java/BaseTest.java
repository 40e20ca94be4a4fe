import java.io.IOException;

import webpay.client.Webpay;

public class BaseTest {
    
    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        try {
            String status = null;
            if (args.length < 6) {
                // wrong number of arguments specified
                System.out.println("Usage: BaseTest [certificate file] [certificate password] [clientid] [cardnumber] [value as XX.XX] [card expiry date as XXXX] ([servers]) ([port]) ");
                System.exit(1);
            }
            
            Webpay webpay = null;
            try {
                // Argument order differs from the command line: client id first, then certificate
                // file and password.
                webpay = new Webpay(args[2], args[0], args[1]);
            }
            catch (java.lang.Exception e) {
                System.err.println("Error creating the Webpay object");
                e.printStackTrace();
                System.exit(1);
            }
            
            if (args.length > 6) {
                String[] servers = args[6].split(",");
                webpay.setServers(servers);
            }
            
            if (args.length > 7) {
                webpay.setPort(args[7]);
            }
            
            // add the data to the request
            webpay.put("CARDEXPIRYDATE", args[5]);
            webpay.put("CARDDATA", args[3]);
            webpay.put("TOTALAMOUNT", args[4]);
            webpay.put("TRANSACTIONTYPE", "PURCHASE");
            webpay.put("INTERFACE", "creditcard");
            
            webpay.put("TAXAMOUNT", "0.00");
            webpay.put("TERMINALTYPE", "0");
            
            try {
                webpay.execute();
            }
            catch (IOException e) {
                System.err.println("Error executing transaction.");
                e.printStackTrace();
                // An IOException after a transaction reference came back means the request reached
                // the server, so the outcome is marked "IP" and settled by status enquiries; with
                // no reference, status stays null and RESPONSECODE is read below.
                if (webpay.get("TXNREFERENCE") != null) {
                    // we got a transaction reference so we want to check status
                    status = "IP";
                }
            }
            
            if (status == null) {
                // get the status from the WebPAY response
                status = webpay.get("RESPONSECODE");
            }
            
            // The following loop will request the status of a transaction that
            // has an indeterminate status. It will loop up to three times and
            // then end if necessary.
            for (int i=0 ; i < 3 ; i++) {
                // At most three enquiries are sent, each about half a second apart; the same
                // request object is reused with only TRANSACTIONTYPE switched to STATUS.
                if ("IP".equals(status)) {
                    // the status was indeterminate, we should do a status
                    // enquiry
                    webpay.put("TRANSACTIONTYPE", "STATUS");
                    // short delay before the status enquiry
                    try {
                        Thread.sleep(500);
                        webpay.execute();
                    }
                    catch (IOException e) {
                        System.err.println("Error executing transaction.");
                        e.printStackTrace();
                    }
                    // If the enquiry failed with an IOException, this reads whatever RESPONSECODE
                    // the object already holds, so the loop may run again.
                    status = webpay.get("RESPONSECODE");
                }
                else {
                    // Setting the counter to 3 ends the loop once the status is anything other
                    // than "IP".
                    i=3;
                    // we finished the loop early.
                }
            }
            if ("IP".equals(status)) {
                // We got an indeterminate response, try the transaction again.
                System.out.println("The server failed to respond in a timely fashion.");
                System.out.println("Try sending transaction again.");
                // Exits with 0 even though the outcome is still unknown.
                System.exit(0);
            }
            else {
                // we have a finished transaction!
                System.out.println("Transaction Reference: " + webpay.get("TXNREFERENCE"));
                System.out.println("Response Code: " + webpay.get("RESPONSECODE"));
                System.out.println("Response Text: " + webpay.get("RESPONSETEXT"));
                System.out.println("Authorisation Code: " + webpay.get("AUTHCODE"));
                System.out.println("Error Message: " + webpay.get("ERROR"));
            }

            
        }
        catch (java.lang.Exception e) {
            System.out.println("Exception caught.");
            e.printStackTrace();
        }
    } //end of main method
} //end of BaseTest class
