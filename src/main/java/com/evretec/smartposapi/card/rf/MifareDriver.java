package com.evretec.smartposapi.card.rf;

import com.evretec.command.card.MifareCommand;
import com.evretec.exception.MifareDriverException;
import com.evretec.exception.SDKException;

/**
 * Singleton facade over MifareCommand for classic block operations; methods either rethrow command
 * failures or, in the try variants, return a byte code.
 */
public class MifareDriver {

	private static MifareDriver self;

    private MifareDriver() {
    }

    /**
     * The whole method is synchronized, so the instance is created once and safely published, at
     * the cost of taking the lock on every call.
     */
    public static synchronized MifareDriver getInstance() {
        if (null == self) {
            self = new MifareDriver();
        }
        return self;
    }

    /**
     * Configure key
     *
     * @param id   The block number
     * @param mode The key type
     * @param key  Key
     * @return Return result
     */
    public boolean saveKey(byte id, byte mode, byte[] key) throws SDKException {
        return MifareCommand.getInstance().configure(id, mode, key);
    }

    /**
     * Configure key type
     *
     * @param id   The block number
     * @param mode The key type
     * @return Return result
     */
    public boolean loadKey(byte id, byte mode) throws SDKException {
        return MifareCommand.getInstance().setMode(id, mode);
    }

    /**
     * Authentication use the stored key number
     *
     * @param keyalg The key algorithm
     * @param uid    UID
     * @param n      The key number
     * @return Return result
     */
    public boolean certificationWithLoadKey(byte keyalg, byte[] uid, byte n) throws SDKException{
        return MifareCommand.getInstance().selectCard(keyalg, uid, n);
    }

    /**
     * Authentication with source key
     *
     * @param n    The key number
     * @param key  key
     * @param mode The key type
     * @param uid  UID
     */
    public void certificationWithExternalKey(byte n, byte[] key, byte mode, byte[] uid) throws SDKException, MifareDriverException {
    	MifareCommand.getInstance().authenticate(n, key, mode, uid);
    }
    
    public byte authWithExternalKey(byte n, byte[] key, byte mode, byte[] uid)throws SDKException, MifareDriverException {
    	try {
			// Any exception, including SDKException and MifareDriverException despite the throws
			// clause, is caught here and turned into -1; callers must check the returned byte.
			return MifareCommand.getInstance().tryAuthenticate(n, key, mode, uid);
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
    }

    /**
     * Authentication with source key
     * 
     * @param n
     *            The key number
     * @param key
     *            key
     * @param mode
     *            The key type
     * @param uid
     *            UID
     */
    public void certificationSector(byte n, byte[] key, byte mode,
            byte[] uid) throws SDKException,MifareDriverException {
        // Only sectors 0 to 15 are accepted; anything else throws before any card command is sent.
        if (mode < 0 || mode > 15) {
            throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);

        }
        // Converts the sector number in mode to its first block, four blocks per sector: sector 3
        // gives block 12, sector 15 gives block 60, which still fits a byte.
        byte blockNo =(byte) (mode * 4);
    	// Authenticates against the computed block number rather than the key type, so the key
    	// type argument is replaced by the block here.
    	MifareCommand.getInstance().authenticate(n, key, blockNo, uid);
    }

    /**
     * Read the block data
     *
     * @param block The block
     * @return The block data
     */
    public byte[] read(byte block) throws SDKException, MifareDriverException {
        return MifareCommand.getInstance().readBlock(block);
    }

    /**
     * Write the data to special block
     *
     * @param block The block number
     * @param data  The written data
     */
    public void write(byte block, byte[] data) throws SDKException, MifareDriverException {
    	MifareCommand.getInstance().writeBlock(block, data);
    }
    
    public byte writeData(byte block, byte[] data)throws SDKException {
    	try {
			// Same contract as authWithExternalKey: failures are printed and reported as -1
			// instead of thrown.
			return MifareCommand.getInstance().tryWriteBlock(block, data);
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
    }


    /**
     * Block increment
     *
     * @param block The block number
     * @param value  value
     */
    public void appand(byte block, byte[] value) throws SDKException, MifareDriverException {
        MifareCommand.getInstance().increment(block, value);
    }
    public byte appandData(byte block, byte[] value) throws SDKException{
    	try {
			// Failures become -1 here, while appand rethrows them for the same increment.
			return MifareCommand.getInstance().tryIncrement(block, value);
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
    }

    /**
     * Block decrement
     *
     * @param block The block number
     * @param value  value
     */
    public void reduction(byte block, byte[] value)throws SDKException, MifareDriverException {
        MifareCommand.getInstance().decrement(block, value);
    }
    public byte reductionData(byte block, byte[] value)throws SDKException {
    	try {
			// Failures become -1 here, while reduction rethrows them for the same decrement.
			return MifareCommand.getInstance().tryDecrement(block, value);
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
    }
    /**
     * Transfer the value of one block to another
     *
     * @param source_block   The source block
     * @param destin_block   The destination block
     */
    public void backup(byte source_block, byte destin_block) throws SDKException, MifareDriverException{
        // Passes both block numbers directly to transferValue; no range check is made here.
        MifareCommand.getInstance().transferValue(source_block, destin_block);
    }


}
