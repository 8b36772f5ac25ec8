/*
 * Drives an NFC-A tag chip that bridges to GPIO pins and a UART, built on the TypeA transport.
 * When a tag intent arrives, onNewIntent clears the chip's flag register, then, as the static
 * enable switches allow, reads the GPIO registers into local shadow bytes and programs the UART
 * frame, clock dividers and pins. Register reads and writes go through nfcCommunicate with
 * SICCommands frames. nfcTransceive rewrites the transport's exception flag so sendCompleted can
 * tell a lost tag from the Broadcom case, and checkDataReceive strips the leading flag byte off
 * each reply. GPIO setters change a shadow byte, then write that whole byte back to its register.
 */
package com.welsaza.library.nfc.tech.chip;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.nfc.TagLostException;
import android.nfc.tech.NfcA;
import android.os.Build;
import android.util.Log;

import com.welsaza.library.nfc.CommandsHandler;
import com.welsaza.library.nfc.tech.Registers;
import com.welsaza.library.nfc.tech.chip.inf.GPIOHandler;
import com.welsaza.library.nfc.tech.chip.inf.UARTHandler;
import com.welsaza.library.nfc.tech.mandatory.TypeA;
import com.welsaza.library.utils.Preconditions;

import java.io.IOException;

public class SIC431x extends TypeA implements GPIOHandler,UARTHandler {
    /**
     * Static, so these switches, the Broadcom mark and the received payload are shared by every
     * SIC431x instance in the process.
     */
    private static boolean isGPIOEnabled	= false;
    private static boolean isUARTEnabled	= false;
    private static boolean mBroadcomRevA    = false;
    private static byte[]  mDataReceive;

    public SIC431x(final Activity activity) {
        super(activity);
    }

    public void setGPIOEnable(final boolean isEnabled) {
        isGPIOEnabled = isEnabled;
    }

    public void setUARTEnable(final boolean isEnabled) {
        // Enabling UART also enables GPIO, because onNewIntent runs initUART only inside the GPIO
        // branch; disabling UART leaves the GPIO switch as it was.
        isGPIOEnabled = isGPIOEnabled | isEnabled;
        isUARTEnabled = isEnabled;
    }

    @Override
    public boolean onNewIntent(final Activity activity, final Intent intent) {
        if (super.onNewIntent(activity, intent)) {
            // Reset for each tag so that nfcTransceive decides afresh, from the clear-flags
            // command sent next, whether this controller needs the Broadcom handling.
            mBroadcomRevA = false;
            // Must be the first exchange: its frame starts with 0xB4, the byte nfcTransceive
            // watches for when marking the Broadcom case.
            clearFlagsRegister();
            if (sendCompleted()) {
                if(isGPIOEnabled) {
                    initGPIO();
                    if (sendCompleted()) {
                        if(isUARTEnabled) {
                            initUART();
                        }
                    }
                }
            }
            // Reflects the last exchange performed, so a failure anywhere in GPIO or UART setup
            // makes the whole call return false.
            return sendCompleted();
        }
        return false;
    }

    @Override
    public void requestTag() {
        // Runs on its own thread because NFC I/O blocks; every exception, including a missing tag,
        // is swallowed, so the caller never learns the outcome.
        new Thread(new Runnable() {
            @Override
            @TargetApi(14)
            public void run() { // Short timeout so the probe fails quickly.
                try {
                    mNfcA.connect();
                    if(Build.VERSION.SDK_INT>=14)
                        mNfcA.setTimeout(100);
                    // Raw frames in the SICCommands layout: a register write (0xB6) setting the
                    // TRxRU response time to 0xFF, then a TRXRU frame (0xB3) carrying one zero
                    // byte.
                    mNfcA.transceive(new byte[] {(byte) 0xB6, SICRegisters.REG_ADDR_TRXRU_RESPONSE_TIME, (byte) 0xFF});
                    mNfcA.transceive(new byte[] {(byte) 0xB3, (byte) 0x00});
                    mNfcA.transceive(new byte[] {(byte) 0xB0});
                    mNfcA.close();
                }
                catch (final Exception e){}
            }
        }).start();
    }

    @Override
    public byte[] nfcTransceive(final byte[] send_data) {
        final byte[] receive_data = super.nfcTransceive(send_data);
        // On a transport exception the failing command decides the outcome: a failing CLEAR_FLAGS
        // frame (0xB4) marks the controller as Broadcom for the rest of this tag, and later
        // exceptions then give FLAG_BROADCOM, which sendCompleted does not treat as failure;
        // without the mark they become FLAG_DISAPPEAR and sendCompleted returns false.
        if(mResponseFlags==Registers.FLAG_EXCEPTION){	// Workaround for Broadcom NFC chips.
            if(send_data[0]==(byte) 0xB4){
                mBroadcomRevA = true;
                mResponseFlags = Registers.FLAG_BROADCOM;
            }
            else if(mBroadcomRevA==false)
                mResponseFlags = Registers.FLAG_DISAPPEAR;
            else
                mResponseFlags = Registers.FLAG_BROADCOM;
        }
        return receive_data;
    }

    public byte getPowerStatus() {
        // Calls the superclass transceive directly, so the Broadcom rewrite above is skipped, and
        // checks TypeA's sendCompleted, not this class's. The reply is a flag byte, then the
        // register value; a failed or short reply yields 0x00, which looks the same as a real zero
        // status.
        final byte[] pwr_status	= super.nfcTransceive(new byte[] { (byte) 0xB5, SICRegisters.REG_ADDR_POWER_STATUS} );
        if(super.sendCompleted()&&pwr_status!=null&&pwr_status.length > 1)
            return pwr_status[1];
        return (byte) 0x00;
    }

    @Override
    public String getShortFlag(final int flag) {
        switch(flag) {
            case SICRegisters.FLAG_B_ACK: return "B_ACK";
            default:
                // Reached only when the value is not exactly B_ACK and carries every B_NAK bit.
                // Each matching reason is appended, with a slash only after the first, so B_NAK
                // with downlink overflow and UART failure gives "DL_FIFO_OVF/UART_FAIL"; if no
                // reason bit matches, the result is an empty string.
                if((flag & SICRegisters.FLAG_B_NAK)==(SICRegisters.FLAG_B_NAK)) {
                    String rtFlag="";
                    if((flag & SICRegisters.FLAG_B_NAK_DL_FIFO_OVF)==(SICRegisters.FLAG_B_NAK_DL_FIFO_OVF)) {
                        if(rtFlag!="") rtFlag += "/";
                        rtFlag += "DL_FIFO_OVF";
                    }

                    if((flag & SICRegisters.FLAG_B_NAK_UL_FIFO_EMP)==(SICRegisters.FLAG_B_NAK_UL_FIFO_EMP)) {
                        if(rtFlag!="") rtFlag += "/";
                        rtFlag += "UL_FIFO_EMP";
                    }

                    if((flag & SICRegisters.FLAG_B_NAK_UL_FIFO_OVF)==(SICRegisters.FLAG_B_NAK_UL_FIFO_OVF)) {
                        if(rtFlag!="") rtFlag += "/";
                        rtFlag += "UL_FIFO_OVF";
                    }

                    if((flag & SICRegisters.FLAG_B_NAK_RSPW_LOW)==(SICRegisters.FLAG_B_NAK_RSPW_LOW)) {
                        if(rtFlag!="") rtFlag += "/";
                        rtFlag += "PWR_LOW";
                    }

                    if((flag & SICRegisters.FLAG_B_NAK_XVDD_DROP)==(SICRegisters.FLAG_B_NAK_XVDD_DROP)) {
                        if(rtFlag!="") rtFlag += "/";
                        rtFlag += "XVDD_DROP";
                    }

                    if((flag & SICRegisters.FLAG_B_NAK_UART_FAIL)==(SICRegisters.FLAG_B_NAK_UART_FAIL)) {
                        if(rtFlag!="") rtFlag += "/";
                        rtFlag += "UART_FAIL";
                    }

                    return rtFlag;
                }
                return super.getShortFlag(flag);
        }
    }

    @Override
    public String getFlagString(final int flag) {
        // Matches exact values only, so a flag that combines several NAK reasons falls through to
        // the superclass text.
        switch(flag) {
            case SICRegisters.FLAG_B_NAK_DL_FIFO_OVF: return "Downlink FIFO Overflow. (DL_FIFO_OVF)";
            case SICRegisters.FLAG_B_NAK_UL_FIFO_EMP: return "Uplink FIFO Empty. (UL_FIFO_EMP)";
            case SICRegisters.FLAG_B_NAK_UL_FIFO_OVF: return "Uplink FIFO Overflow. (UL_FIFO_OVF)";
            case SICRegisters.FLAG_B_NAK_RSPW_LOW: return "Insufficient input RF power. (PWR_LOW)";
            case SICRegisters.FLAG_B_NAK_XVDD_DROP: return "Voltage on XVDD Drop. (XVDD_DROP)";
            case SICRegisters.FLAG_B_NAK_UART_FAIL: return "UART is fail. (UART_FAIL)";

            case SICRegisters.FLAG_B_NAK: return "Negative Acknowledge. (B_NAK)";
            case SICRegisters.FLAG_B_ACK: return "Positive acknowledge indicate operation is successful. (B_ACK)";
            default:   return super.getFlagString(flag);
        }
    }

    public void configRegister(final byte addr, final byte data) {
        // Produces a three-byte write frame: 0xB6, register address, value.
        nfcCommunicate(SICCommands.WRITE_REGISTER_PAGE, new byte[] { addr, data } );
    }

    public void configRegisterWithException(final byte addr, final byte data) throws TagLostException {
        configRegister(addr, data);
        // Turns a silent failed write into an exception so a caller can abort a sequence of writes
        // in one catch.
        if (sendCompleted()!=true) {
            throw new TagLostException();
        }
    }

    /*
     * Writes the TRxRU response time register.
     */
    public void setResponseTime(final int time) {
        // Only the low eight bits are written: 300 (0x12C) becomes 0x2C, which is 44.
        configRegister(SICRegisters.REG_ADDR_TRXRU_RESPONSE_TIME, (byte) time);
    }

    public byte[] clearFlagsRegister() {
        return nfcCommunicate(SICCommands.CLEAR_FLAGS, new byte[] { (byte) 0xFF } );
    }

    public static String getRegisterPageString(final int addr) {
        String cntReg;
        switch(addr) {
            case SICRegisters.REG_ADDR_UART_STATUS: cntReg = "Register Address: UART Status";    break;
            case SICRegisters.REG_ADDR_POWER_STATUS: cntReg = "Register Address: Power Status";   break;
            case SICRegisters.REG_ADDR_TRXRU_RESPONSE_TIME: cntReg = "Register Address: TRxRU Response time";  break;
            case SICRegisters.REG_ADDR_UART_FRAME: cntReg = "Register Address: Byte Configuration";   break;
            case SICRegisters.REG_ADDR_UART_DIVIDER_M: cntReg = "Register Address: UART Clock Divider 1"; break;
            case SICRegisters.REG_ADDR_UART_DIVIDER_N: cntReg = "Register Address: UART Clock Divider 2"; break;
            case SICRegisters.REG_ADDR_OSC_TUNING: cntReg = "Register Address: OSC Tuning";           break;
            case SICRegisters.REG_ADDR_GPIO_DIRECTION: cntReg = "Register Address: GPIO Direction";   break;
            case SICRegisters.REG_ADDR_GPIO_MODE: cntReg = "Register Address: GPIO Mode";  break;
            case SICRegisters.REG_ADDR_GPIO_OUT: cntReg = "Register Address: GPIO Out";   break;
            case SICRegisters.REG_ADDR_GPIO_IN: cntReg = "Register Address: GPIO In";    break;
            case SICRegisters.REG_ADDR_GPIO_PULLUP: cntReg = "Register Address: GPIO Pull-up";   break;
            case SICRegisters.REG_ADDR_PERIPHERAL_CONFIG: cntReg = "Register Address: Peripheral Config";    break;
            case SICRegisters.REG_ADDR_PERIPHERAL_ADJUSTMENT: cntReg = "Register Address: Peripheral Adjustment";break;
            default:   cntReg = "Register is not found!!";
        }
        return cntReg;
    }

    /**
     * Local shadow copies of chip registers. Getters return them without reading the chip; sync
     * refreshes direction, mode and output, but the pull-up byte is never read back.
     */
    private byte GPIO_Dir       = (byte) 0x00;
    private byte GPIO_Mode      = (byte) 0x00;
    private byte GPIO_Out       = (byte) 0x00;
    private byte GPIO_Pullup    = (byte) 0x00;
    private int  UART_BaudRate  = 0x00;
    private byte UART_StopBits  = (byte) 0x00;
    private byte UART_Parity    = (byte) 0x00;
    private byte UART_Mode      = (byte) 0x00;

    /**
     * GPIOHandler implementation.
     * Reads the GPIO registers into the local copies.
     */
    @Override
    public void initGPIO() {
        try {
            // A failed read is only logged; shadow bytes already read keep their new values and
            // the rest keep their old ones.
            sync();
        } catch (final Exception e) {
            Log.e(SIC431x.class.getSimpleName() + "$" + "initGPIO", "GPIO is not sync with register.");
        }
    }

    @Override
    public byte configGPIO(final int addr, final int bit, final int val) {
        // Any other address only logs and returns 0 without touching the chip; otherwise the
        // updated shadow byte is returned.
        byte result = 0x00;
        switch (addr) {
            case SICRegisters.REG_ADDR_GPIO_DIRECTION: setGPIOBitDirection(bit, val); result = GPIO_Dir;
                break;
            case SICRegisters.REG_ADDR_GPIO_MODE: setGPIOBitMode(bit, val); result = GPIO_Mode;
                break;
            case SICRegisters.REG_ADDR_GPIO_OUT: setGPIOBitOut(bit, val); result = GPIO_Out;
                break;
            default:
                Log.i(SIC431x.class.getSimpleName() + "$" + "configGPIO", "the address is incorrect.");
        }
        return result;
    }

    @Override
    public byte getGPIODirection() {
        return GPIO_Dir;
    }

    @Override
    public void setGPIODirection(final byte GPIO_Dir) {
        this.GPIO_Dir = GPIO_Dir;
        configRegister(SICRegisters.REG_ADDR_GPIO_DIRECTION, GPIO_Dir) ;
    }

    @Override
    public void setGPIOBitDirection(final int pos, final int val) {
        // pos is a bit mask, not a bit index: pos 0x04 with val 1 turns GPIO_Dir 0x01 into 0x05,
        // and val 0 would clear that bit instead. Any non-zero val sets, and several bits can be
        // given at once.
        final byte bit = (byte) pos;
        if (val==0) GPIO_Dir &=~bit;
        else GPIO_Dir |= bit;
        configRegister(SICRegisters.REG_ADDR_GPIO_DIRECTION, GPIO_Dir) ;
    }

    @Override
    public byte getGPIOMode() {
        return GPIO_Mode;
    }

    @Override
    public void setGPIOMode(final byte GPIO_Mode) {
        this.GPIO_Mode = GPIO_Mode;
        configRegister(SICRegisters.REG_ADDR_GPIO_MODE, GPIO_Mode) ;
    }

    @Override
    public void setGPIOBitMode(final int pos, final int val) {
        // Same mask rule as setGPIOBitDirection, applied to the mode byte.
        final byte bit = (byte) pos;
        if (val==0) GPIO_Mode &=~bit;
        else GPIO_Mode |= bit;
        configRegister(SICRegisters.REG_ADDR_GPIO_MODE, GPIO_Mode) ;
    }

    @Override
    public byte getGPIOOut() {
        return GPIO_Out;
    }

    @Override
    public void setGPIOOut(final byte GPIO_Out) {
        this.GPIO_Out = GPIO_Out;
        configRegister(SICRegisters.REG_ADDR_GPIO_OUT, GPIO_Out) ;

    }

    @Override
    public void setGPIOBitOut(final int pos, final int val) {
        // Same mask rule as setGPIOBitDirection, applied to the output byte.
        final byte bit = (byte) pos;
        if (val==0) GPIO_Out &=~bit;
        else GPIO_Out |= bit;
        configRegister(SICRegisters.REG_ADDR_GPIO_OUT, GPIO_Out) ;
    }

    public Byte getGPIOIn() {
        byte[] buffer = new byte[1];
        buffer[0] = SICRegisters.REG_ADDR_GPIO_IN;
        // Reply layout is flag byte, then register data.
        byte[] recv = nfcCommunicate(SICCommands.READ_REGISTER_PAGE, buffer); // (byte) 0xXX, 0xXX(data)
        // Read live on each call, never cached; a null reply or one without a data byte gives null
        // rather than a byte.
        try {
            Preconditions.checkElementIndex(1, recv.length);
            return recv[1];
        } catch (final Exception e) {
            Log.e(SIC431x.class.getSimpleName() + "$" + "getGPIOIn", "Can not get GPIO input.");
        } return null;
    }



    /**
     * Each read uses nfcCommunicateWithException, so a lost tag stops the sequence; any failure,
     * including a reply without a data byte, is logged and rethrown as a bare IOException.
     */
    private void sync() throws IOException {
        byte[] buffer = new byte[1];
        byte[] recv; // (byte) 0xXX, 0xXX(data)
        try {
            buffer[0] = SICRegisters.REG_ADDR_GPIO_DIRECTION;
            recv = nfcCommunicateWithException(SICCommands.READ_REGISTER_PAGE, buffer);
            Preconditions.checkElementIndex(1, recv.length);
            GPIO_Dir = recv[1];

            buffer[0] = SICRegisters.REG_ADDR_GPIO_MODE;
            recv = nfcCommunicateWithException(SICCommands.READ_REGISTER_PAGE, buffer);
            Preconditions.checkElementIndex(1, recv.length);
            GPIO_Mode = recv[1];

            buffer[0] = SICRegisters.REG_ADDR_GPIO_OUT;
            recv = nfcCommunicateWithException(SICCommands.READ_REGISTER_PAGE, buffer);
            Preconditions.checkElementIndex(1, recv.length);
            GPIO_Out = recv[1];

        } catch (final Exception e) {
            Log.i(SIC431x.class.getSimpleName() + "$" + "sync", e.toString());
            throw new IOException();
        }
    }

    // Following function for GPIO or peripheral config

    public void setPinGPIOInputDirection(final int pin) {
        // Direction is written before mode, each as its own register write, so each of these pin
        // helpers costs two exchanges.
        configGPIO(SICRegisters.REG_ADDR_GPIO_DIRECTION, pin, DIRECTION_INPUT);
        configGPIO(SICRegisters.REG_ADDR_GPIO_MODE, pin, GPIO_MODE);
    }
    public void setPinGPIOOutputDirection(final int pin) {
        configGPIO(SICRegisters.REG_ADDR_GPIO_DIRECTION, pin, DIRECTION_OUTPUT);
        configGPIO(SICRegisters.REG_ADDR_GPIO_MODE, pin, GPIO_MODE);
    }
    public void setPinFUNCInputDirection(final int pin) {
        configGPIO(SICRegisters.REG_ADDR_GPIO_DIRECTION, pin, DIRECTION_INPUT);
        configGPIO(SICRegisters.REG_ADDR_GPIO_MODE, pin, FUNCTION_MODE);
    }
    public void setPinFUNCOutputDirection(final int pin) {
        configGPIO(SICRegisters.REG_ADDR_GPIO_DIRECTION, pin, DIRECTION_OUTPUT);
        configGPIO(SICRegisters.REG_ADDR_GPIO_MODE, pin, FUNCTION_MODE);
    }

    public void setPinGPIOLogicHigh(final int pin) {    // Logic
        configGPIO(SICRegisters.REG_ADDR_GPIO_OUT, pin, LOGIC_HIGH);
    }

    public void setPinGPIOLogicLow(final int pin) {
        configGPIO(SICRegisters.REG_ADDR_GPIO_OUT, pin, LOGIC_LOW);
    }

    public void setPinGPIOLogicToggle(final int pin) {
        // pin & out then logic low.            // output 1, pin 1 = 0
        final byte logicLow   = (byte) (pin &  getGPIOOut());
        // pin &~out then logic high.           // output 0, pin 1 = 1
        final byte logicHigh  = (byte) (pin & ~(pin &  getGPIOOut()) );

        // Worked case: pin 0x05 with output 0x04 gives logicLow 0x04 and logicHigh 0x01, so the
        // first write applies LOGIC_LOW to bit 0x04 and the second applies LOGIC_HIGH to bit 0x01;
        // bits outside pin are untouched, and both writes are sent even when a mask is zero.
        configGPIO(SICRegisters.REG_ADDR_GPIO_OUT, logicLow, LOGIC_LOW);
        configGPIO(SICRegisters.REG_ADDR_GPIO_OUT, logicHigh, LOGIC_HIGH);
    }

    public void setGPIOPullup(final byte GPIO_Pullup) {
        this.GPIO_Pullup = GPIO_Pullup;
        configRegister(SICRegisters.REG_ADDR_GPIO_PULLUP, GPIO_Pullup);
    }

    public void setGPIOBitPullup(final int pos, final int val) {
        final byte bit = (byte) pos;
        if (val==0) GPIO_Pullup &=~bit;
        else GPIO_Pullup |= bit;
        configRegister(SICRegisters.REG_ADDR_GPIO_PULLUP, GPIO_Pullup);
    }

    /*
     * UARTHandler implementation.
     */
    @Override
    public void initUART() {
        // Uses 115200 baud as the default rate.
        initUART(115200);
    }

    public void initUART(final int rate) {
        try {
            setUARTBaudRate(rate);
            setUARTStopBits(UART_STOP_BIT_1);
            setUARTParity(UART_PARITY_BIT_NONE);
            // 0x06 is later used as the pin mask switched to function mode, that is, bits 0x02 and
            // 0x04.
            setUARTMode((byte) 0x06);

            // Compute initial baud rate divider values.
            int UARTRateDiv = SPEED_OF_UART / UART_BaudRate;
            int n, m = 1;
            // Halves n until it is at most 0x30, doubling m each time, so m stays a power of two.
            // A quotient of 200 passes through n = 100, 50, 25 and ends with m = 8 and n = 25;
            // halving truncates, so 201 ends the same way. A rate of 0 throws ArithmeticException,
            // which is caught and logged below.
            for (n = UARTRateDiv ; (n) > 0x30 ; n >>= 1){
                m <<= 1 ;
            }

            // The frame byte ORs the stop-bit and parity settings. This write and the two divider
            // writes throw TagLostException on failure, which ends the sequence in the catch.
            configRegisterWithException(SICRegisters.REG_ADDR_UART_FRAME, (byte) (UART_StopBits | UART_Parity));
            if (sendCompleted()!=true) return; // Communication Fail.
            configRegisterWithException(SICRegisters.REG_ADDR_UART_DIVIDER_M, (byte) m); // Clock divider 1.
            if (sendCompleted()!=true) return; // Communication Fail.
            configRegisterWithException(SICRegisters.REG_ADDR_UART_DIVIDER_N, (byte) n); // Clock divider 2.
            if (sendCompleted()!=true) return; // Communication Fail.
            // configGPIO does not throw, so for the pin steps the sendCompleted checks are what
            // stop the sequence early.
            configGPIO(SICRegisters.REG_ADDR_GPIO_MODE, UART_Mode, FUNCTION_MODE);
            if (sendCompleted()!=true) return; // Communication Fail.
            configGPIO(SICRegisters.REG_ADDR_GPIO_DIRECTION, PIN_UART_TX, DIRECTION_OUTPUT);
            if (sendCompleted()!=true) return; // Communication Fail.
            configGPIO(SICRegisters.REG_ADDR_GPIO_DIRECTION, PIN_UART_RX, DIRECTION_INPUT);
            if (sendCompleted()!=true) return; // Communication Fail.

        } catch (final Exception e) {
            Log.e(SIC431x.class.getSimpleName() + "$" + "initUART", e.toString());
        }
    }

    /**
     * Sends the command's frame to the UART with TXRU: the chip returns no UART answer. Only
     * SIC431xForSTM32's compound bootloader commands use an address, so here the forms with an
     * address send the same frame.
     */
    public byte[] uartCommunicate(final CommandsHandler cmd) {
        return uartCommunicate(cmd, null, null);
    }

    public byte[] uartCommunicate(final CommandsHandler cmd, final byte[] data) {
        return uartCommunicate(cmd, null, data);
    }

    public byte[] uartCommunicate(final CommandsHandler cmd, final byte[] addr, final byte[] data) {
        return nfcCommunicate(SICCommands.TXRU, cmd.getBuffer(data));
    }

    /**
     * Sends the command's frame to the UART with TRXRU: the reply carries the UART's answer after
     * the flag byte.
     */
    public byte[] uartCommunicateWithReceiver(final CommandsHandler cmd) {
        return uartCommunicateWithReceiver(cmd, null, null);
    }

    public byte[] uartCommunicateWithReceiver(final CommandsHandler cmd, final byte[] data) {
        return uartCommunicateWithReceiver(cmd, null, data);
    }

    public byte[] uartCommunicateWithReceiver(final CommandsHandler cmd, final byte[] addr, final byte[] data) {
        // addr is ignored here as well; the command's buffer is handed to nfcCommunicate as TRXRU
        // data.
        return nfcCommunicate(SICCommands.TRXRU, cmd.getBuffer(data));
    }

    @Override
    public int getUARTBaudRate() {
        return UART_BaudRate;
    }

    @Override
    public void setUARTBaudRate(final int uART_BaudRate) {
        // Only stores the value; initUART overwrites the rate, stop bits, parity and mode with its
        // own before writing the chip.
        UART_BaudRate = uART_BaudRate;
    }

    @Override
    public byte getUARTStopBits() {
        return UART_StopBits;
    }

    @Override
    public void setUARTStopBits(final byte uART_StopBits) {
        UART_StopBits = uART_StopBits;
    }

    @Override
    public byte getUARTParity() {
        return UART_Parity;
    }

    @Override
    public void setUARTParity(final byte uART_Parity) {
        UART_Parity = uART_Parity;
    }

    @Override
    public byte getUARTMode() {
        return UART_Mode;
    }

    @Override
    public void setUARTMode(final byte uART_Mode) {
        UART_Mode = uART_Mode;
    }

    /*
     * SIC431x chip flags reference function.
     */

    @Override
    public boolean sendCompleted() {
        // FLAG_DISAPPEAR, set by nfcTransceive, fails the transfer outright; any other flag,
        // FLAG_BROADCOM included, defers to whether the tag is still alive.
        if(mResponseFlags==Registers.FLAG_DISAPPEAR) return false;
        else if (isTagAlive()) return true;
        else return false;
    }

    @Override
    protected void checkDataReceive(final byte[] buffer) {
        super.checkDataReceive(buffer);
        // Reset before parsing so a failed or flag-only reply never leaves the previous payload
        // visible.
        mDataReceive= new byte[0];

        try {
            // A null reply leaves the payload empty through the NullPointerException catch.
            Preconditions.checkNotNull(buffer);
            // Reads the flags as they stand after the superclass call and needs a flag byte plus
            // at least one data byte: {flag, 0x10, 0x20} becomes {0x10, 0x20}.
            if( buffer.length >= 2 && !isUplinkFIFOEmpty() && !isDownlinkFIFOOverflow()) {
                mDataReceive = new byte[buffer.length - 1];
                if(buffer.length-1!=0) System.arraycopy(buffer, 1, mDataReceive, 0, mDataReceive.length);
            }

        } catch (final NullPointerException e) {}
    }

    public byte[] getDataReceiveWithoutFlags() {
        // Returns the shared static array itself.
        return mDataReceive;
    }

    public boolean isDownlinkFIFOOverflow() {
        // Each flag test needs every bit of its mask set in the response flags; the six masks all
        // share 0x80 and add one reason bit.
        final byte flag = (byte) 0x81;
        if((mResponseFlags&flag)==(flag)) return true;
        else return false;
    }

    public boolean isUplinkFIFOEmpty() {
        final byte flag = (byte) 0x82;
        if((mResponseFlags&flag)==(flag)) return true;
        else return false;
    }

    public boolean isUplinkFIFOOverflow() {
        final byte flag = (byte) 0x84;
        if((mResponseFlags&flag)==(flag)) return true;
        else return false;
    }

    public boolean isInsufficientPowerToSourceLoad() {
        final byte flag = (byte)  0x88;
        if((mResponseFlags&flag)==(flag)) return true;
        else return false;
    }

    public boolean isVoltageOnXVddDrop() {
        final byte flag = (byte) 0x90;
        if((mResponseFlags&flag)==(flag)) return true;
        else return false;
    }

    public boolean isUARTFail() {
        final byte flag = (byte) 0xA0;
        if((mResponseFlags&flag)==(flag)) return true;
        else return false;
    }

}
