// Stand-in for the data bean of the vendor's ID-card reader SDK (cn.com.keshengxuanyi.mobilereader),
// which can't be had here.
package cn.com.keshengxuanyi.mobilereader;

/**
 * The person on a second-generation ID card, as NFCReaderHelper.parsePersonInfo reads it from the
 * card's text. The SDK only passes it on, so it has no accessors of its own.
 */
public class UserInfo {

    final String name;
    final String sex;
    final String nation;
    final String birthday;
    final String address;
    final String idNumber;
    final String issuer;
    final String validFrom;
    final String validTo;

    UserInfo(String[] fields) {
        name = fields[0];
        sex = fields[1];
        nation = fields[2];
        birthday = fields[3];
        address = fields[4];
        idNumber = fields[5];
        issuer = fields[6];
        validFrom = fields[7];
        validTo = fields[8];
    }
}
