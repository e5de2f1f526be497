/*
 * Serializes an EmvAid into a Tlv, the reverse of AidParamConvert. The constructor appends one
 * TlvUnit per field in a fixed order, and packet() encodes them. The AID, application version,
 * three TACs, floor limit, threshold and DDOL are read with .length unconditionally, so the EmvAid
 * must have them non-null. The EC and contactless limits, terminal parameters, TTQ, risk data,
 * TDOL and acquirer id are written only when present.
 */
package evretec.middleware.emvl2lib.emvl2convert;

import com.evretec.utils.HexUtil;

import evretec.middleware.emvl2lib.EmvAid;
import com.welbera.middleware.tlv.Tlv;
import com.welbera.middleware.tlv.TlvUnit;

public class AidParamPacket {
	private Tlv tlv = null;
	public AidParamPacket(EmvAid aid) {
		tlv = new Tlv();
	
		/**
		 * 基本参数
		 */
		// aid
		tlv.add(new TlvUnit(0x9f06, aid.getAid().length, aid.getAid()));
		// 选择指示器 
		byte selI[] = new byte[1];
		// Single-byte fields are wrapped in one-element arrays so TlvUnit can take them with an
		// explicit length of 1.
		selI[0] = aid.getAppSelIndicator();
		tlv.add(new TlvUnit(0xdf01,1, selI));
		// app版本号
		tlv.add(new TlvUnit(0x9f09, aid.getAppVer().length, aid.getAppVer()));
		
		/**
		 * Tac
		 */
		tlv.add(new TlvUnit(0xdf11, aid.getTacDefault().length, aid.getTacDefault()));
		tlv.add(new TlvUnit(0xdf12, aid.getTacOnline().length, aid.getTacOnline()));
		tlv.add(new TlvUnit(0xdf13, aid.getTacDenial().length, aid.getTacDenial()));
		
		/**
		 * 终端上限
		 */
		// FloorLimit
		tlv.add(new TlvUnit(0x9f1b, aid.getFloorLimit().length, aid.getFloorLimit()));
		
		// 随机选择阈值
		tlv.add(new TlvUnit(0xdf15, aid.getThresholdValue().length, aid.getThresholdValue()));
		
		//EC
		if (aid.getEcLimit() != null)
			tlv.add(new TlvUnit(0x9f7b, aid.getEcLimit().length, aid.getEcLimit()));
		
		// Clloffline
		if (aid.getClOfflineLimit() != null)
			tlv.add(new TlvUnit(0xdf19, aid.getClOfflineLimit().length, aid.getClOfflineLimit()));
		
		//Cl
		if (aid.getClLimit() != null)
			tlv.add(new TlvUnit(0xdf20, aid.getClLimit().length, aid.getClLimit()));
		
		//Cl  免密免签
		if (aid.getCvmLimit() != null)
			tlv.add(new TlvUnit(0xdf21, aid.getCvmLimit().length, aid.getCvmLimit()));
		
		/**
		 * 终端参数
		 */
		if (aid.getTranscurrcode() != null)
			tlv.add(new TlvUnit(0x5F2A, aid.getTranscurrcode().length, aid.getTranscurrcode()));
		
		if (aid.getTermcountrycode() != null)
			tlv.add(new TlvUnit(0x9F1A, aid.getTermcountrycode().length, aid.getTermcountrycode()));
		
		if (aid.getCap() != null)
			tlv.add(new TlvUnit(0x9F33, aid.getCap().length, aid.getCap()));
		
		if (aid.getAddcap() != null)
			tlv.add(new TlvUnit(0x9F40, aid.getAddcap().length, aid.getAddcap()));
		
		if (aid.gettermTTQ() != null)
			tlv.add(new TlvUnit(0x9F66, aid.gettermTTQ().length, aid.gettermTTQ()));
		
		byte type[] = new byte[1];
		type[0] = aid.getType();
		// Terminal type is always written, even when it holds the 0x00 that AidParamConvert uses
		// for a missing 9F35.
		tlv.add(new TlvUnit(0x9F35, type.length, type));
		
		/**
		 * 下面为风控
		 */
		// 随机选择阈值
		tlv.add(new TlvUnit(0xdf15, aid.getThresholdValue().length, aid.getThresholdValue()));
		
		// 随机选阈上限
		byte maxpercent[] = new byte[1];
		// The binary percentage goes through HexUtil.ByteToBcd before packing, whereas
		// AidParamConvert decodes df16 and df17 from BCD.
		maxpercent[0] = HexUtil.ByteToBcd(aid.getMaxTargetPercent());
		tlv.add(new TlvUnit(0xdf16, 1, maxpercent));
		
		// 随机选择百分比
		byte percent[] = new byte[1];
		percent[0] = HexUtil.ByteToBcd(aid.getTargetPerent());
		tlv.add(new TlvUnit(0xdf17, 1, percent));
		
		/**
		 * 厂商参数
		 */
		// DDOL
		tlv.add(new TlvUnit(0xdf18, aid.getDefaultDDOL().length, aid.getDefaultDDOL()));
		
		// 是否支持联机pin
		byte onlinepin[] = new byte[1];
		onlinepin[0] = aid.getIsSupportOnlinePin();
		// The online PIN flag is always written, so reading the packet back through
		// AidParamConvert keeps the stored value instead of the 0x01 default.
		tlv.add(new TlvUnit(0xdf22, 1, onlinepin));
		
		// 风控参数
		if (aid.getRiskManaData() != null) {
			tlv.add(new TlvUnit(0x9f1d, aid.getRiskManaData().length, aid.getRiskManaData()));
		}
		
		// 默认TDOL
		if (aid.getDefaultTDOL() != null) {
			tlv.add(new TlvUnit(0x0097, aid.getDefaultTDOL().length, aid.getDefaultTDOL()));
		}
		
		// Acquirer identifier
		if (aid.getAcq_id() != null) {
			tlv.add(new TlvUnit(0x9f01, aid.getAcq_id().length, aid.getAcq_id()));
		}
	}
	
	/**
	 * Returns whatever Tlv.packet produces for the units built in the constructor.
	 */
	public byte[] packet() {
		return tlv.packet();
	}
}
