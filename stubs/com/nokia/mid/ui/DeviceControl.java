// Stand-in for the phone's Nokia UI API (served by no registry): this machine has no vibrator,
// so a vibration request returns without doing anything.
package com.nokia.mid.ui;

public class DeviceControl
{
	public static void startVibra(int freq, long duration)
	{
	}
}
