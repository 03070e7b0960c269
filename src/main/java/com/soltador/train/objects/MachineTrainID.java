/*
 * Keeps one MachineTrain in a static field, so every instance shares it and any constructor or
 * setter call replaces it.
 */
package com.soltador.train.objects;

public class MachineTrainID 
{
	
	public static MachineTrain machineTrain;
	
	public MachineTrainID(MachineTrain mt)
	{
		machineTrain = mt;
	}
	
	public MachineTrainID()
	{
		
	}
	
	public MachineTrain getMachineTrain()
	{
		return machineTrain;
	}
	
	public void setMachineTrain(MachineTrain mt)
	{
		machineTrain = mt;
	}
	
}
