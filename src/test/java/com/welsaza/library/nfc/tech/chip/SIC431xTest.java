/*
 * Tests SIC431x against a StandInTag whose registers array the chip commands read and write. It
 * covers reading the GPIO registers into the cache and setting up the UART pins on a new intent,
 * the pin helpers, the response flags and their texts, and UART exchanges that reach the tag's
 * MCU. Each test gets a fresh tag, activity and SIC431x, and plain() delivers the tag with UART
 * and GPIO setup disabled.
 */
package com.welsaza.library.nfc.tech.chip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.nfc.TagLostException;

import com.welsaza.library.nfc.tech.chip.inf.GPIOHandler;
import com.welsaza.library.nfc.tech.chip.inf.UARTHandler;
import com.welsaza.library.nfc.tech.optional.UARTCommands;
import com.welsaza.standin.StandInTag;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SIC431xTest {

	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private final StandInTag tag = StandInTag.nfcA(new byte[] {0x04, 0x31, 0x43, 0x10, 0x20, 0x30, 0x40});
	private final SIC431x sic = new SIC431x(activity);

	private void plain() {
		sic.setUARTEnable(false);
		sic.setGPIOEnable(false);
		assertTrue(sic.onNewIntent(activity, tag.intent()));
	}

	@Test
	public void aTagWithGpioAndUartEnabledIsReadAndItsUartSetUp() {
		tag.registers[SICRegisters.REG_ADDR_GPIO_DIRECTION] = 0x01;
		tag.registers[SICRegisters.REG_ADDR_GPIO_MODE] = 0x40;
		tag.registers[SICRegisters.REG_ADDR_GPIO_OUT] = 0x01;
		sic.setUARTEnable(true);
		assertTrue(sic.onNewIntent(activity, tag.intent()));

		// The registers read into the cache, then the UART pins: TX output, RX input, both in function mode.
		assertEquals(0x03, sic.getGPIODirection());
		// The UART setup ORs its bits into what the chip held: direction 0x01 | 0x02 gives 0x03,
		// and mode 0x40 | 0x06 gives 0x46.
		assertEquals(0x46, sic.getGPIOMode());
		assertEquals(0x01, sic.getGPIOOut());
		// Registers 4 to 9 as the tag holds them; the last two equal the cached direction and
		// mode, so the setup was written to the chip and not only to the cache.
		assertArrayEquals(new byte[] {0x00, 0x01, 0x10, 0x00, 0x03, 0x46}, registers(4, 10));

		sic.initUART(9600);
		// initUART(9600) changes registers 4 to 6 from {0x00, 0x01, 0x10} to {0x00, 0x04, 0x30}.
		assertArrayEquals(new byte[] {0x00, 0x04, 0x30}, registers(4, 7));
	}

	@Test
	public void pinHelpersAndToggleChangeTheChipsRegisters() throws Exception {
		plain();
		// Pins are bit masks, so one call sets several: GPIO_3 | GPIO_2 gives direction 0x0C, and
		// the FUNC input on GPIO_4 gives mode 0x10.
		sic.setPinGPIOOutputDirection(GPIOHandler.PIN_GPIO_3 | GPIOHandler.PIN_GPIO_2);
		sic.setPinFUNCInputDirection(GPIOHandler.PIN_GPIO_4);
		assertEquals(0x0C, tag.registers[SICRegisters.REG_ADDR_GPIO_DIRECTION]);
		assertEquals(0x10, tag.registers[SICRegisters.REG_ADDR_GPIO_MODE]);

		sic.setPinGPIOLogicHigh(GPIOHandler.PIN_GPIO_3);
		// Masking with 0x0C keeps only the two pins under test from the levels read back.
		assertEquals(GPIOHandler.PIN_GPIO_3, sic.getGPIOIn() & 0x0C);
		// The toggle flips each pin in the mask: pin 3 goes from high to low and pin 2 from low to
		// high, which leaves OUT equal to PIN_GPIO_2.
		sic.setPinGPIOLogicToggle(GPIOHandler.PIN_GPIO_3 | GPIOHandler.PIN_GPIO_2);
		assertEquals(GPIOHandler.PIN_GPIO_2, tag.registers[SICRegisters.REG_ADDR_GPIO_OUT]);
		assertEquals(GPIOHandler.PIN_GPIO_2, sic.getGPIOIn() & 0x0C);

		assertEquals(tag.registers[SICRegisters.REG_ADDR_POWER_STATUS], sic.getPowerStatus());
		sic.setResponseTime(SICRegisters.TRXRU_RESPONSE_TIME_64_MS);
		assertEquals(SICRegisters.TRXRU_RESPONSE_TIME_64_MS, tag.registers[SICRegisters.REG_ADDR_TRXRU_RESPONSE_TIME]);
		// After a successful register write, the flags read B_ACK.
		assertEquals("B_ACK", sic.getShortFlag(sic.getResponseFlags()));
		assertEquals("Positive acknowledge indicate operation is successful. (B_ACK)", sic.getFlagString(sic.getResponseFlags()));

		tag.remove();
		// Once the tag is removed, the WithException variant reports the lost tag as
		// TagLostException.
		assertThrows(TagLostException.class, () -> sic.configRegisterWithException(SICRegisters.REG_ADDR_GPIO_OUT, (byte) 0));
	}

	@Test
	public void aNakFlagGivesItsCauses() {
		plain();
		// Nothing waits in the uplink FIFO.
		sic.nfcCommunicate(SICCommands.RXUR, new byte[] {1});
		byte flag = sic.getResponseFlags();
		assertTrue(sic.isUplinkFIFOEmpty());
		assertEquals("UL_FIFO_EMP", sic.getShortFlag(flag));
		// The flag carries B_NAK plus its cause; masking one part or the other gives the text of
		// each.
		assertEquals("Negative Acknowledge. (B_NAK)", sic.getFlagString((byte) (flag & SICRegisters.FLAG_B_NAK)));
		assertEquals("Uplink FIFO Empty. (UL_FIFO_EMP)", sic.getFlagString(flag & ~SICRegisters.FLAG_B_NAK));
		// 0x85 holds two causes, and getShortFlag joins their names with '/'.
		assertEquals("DL_FIFO_OVF/UL_FIFO_OVF", sic.getShortFlag((byte) 0x85));
	}

	@Test
	public void uartExchangesReachTheUartAndItsAnswerComesBack() {
		plain();
		// With a receiver, the reply is fetched in the same call, and the MCU's ERR_WRITE_DONE
		// comes back without flags.
		sic.uartCommunicateWithReceiver(UARTCommands.SEND_SINGLE_PACKET, new byte[] {'h', 'i'});
		assertArrayEquals(new byte[] {'h', 'i'}, tag.mcu.file);
		assertArrayEquals(new byte[] {UARTHandler.ERR_WRITE_DONE}, sic.getDataReceiveWithoutFlags());

		// Without a receiver the answers wait in the chip, where RXUR reads them.
		sic.uartCommunicate(UARTCommands.SEND_MULTIPLE_PACKET, new byte[] {'a', 'b'});
		// Nothing comes back yet, because the MCU's answer waits in the chip.
		assertArrayEquals(new byte[0], sic.getDataReceiveWithoutFlags());
		sic.uartCommunicate(UARTCommands.SEND_SINGLE_PACKET, new byte[] {'c'});
		assertArrayEquals(new byte[] {'a', 'b', 'c'}, tag.mcu.file);
		// RXUR returns the waiting answers, one ERR_WRITE_DONE for each of the two sends.
		sic.nfcCommunicate(SICCommands.RXUR, new byte[] {8});
		assertArrayEquals(new byte[] {UARTHandler.ERR_WRITE_DONE, UARTHandler.ERR_WRITE_DONE}, sic.getDataReceiveWithoutFlags());
	}

	/**
	 * Copies the tag's registers from index from up to, but not including, index to, so that a run
	 * of them can be compared at once.
	 */
	private byte[] registers(int from, int to) {
		byte[] values = new byte[to - from];
		System.arraycopy(tag.registers, from, values, 0, values.length);
		return values;
	}
}
