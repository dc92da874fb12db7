/*
 * Builds a fixed catalogue of contact-field tags and answers lookups keyed by the numbers stored
 * in those tags. Each TagInfo carries a category id (topid) with its display name (topname), and
 * an item id (tid) with its display name. The categories are name 1, phone 4, address 5, industry
 * 6, email 7, instant messaging 9 and other 10. getDefaultTag returns a fresh list of every preset
 * tag, and getAddItem builds one tag for a caller-supplied label. getFieldByTopid and
 * getTradeImgByTid turn a topid or an industry tid into a field key or a drawable id. The class
 * holds no state, so the methods can be called in any order, and each call returns newly created
 * objects.
 */
package net.miralio.utils;

import java.util.ArrayList;
import java.util.List;

import net.miralio.R;
import net.miralio.model.db.TagInfo;

/**
 * 联系人标签工具类
 */

public class TagUtil {
	/**
	 * 创建默认的标签
	 */
	public static List<TagInfo> getDefaultTag() {
		// A new list is created on every call, so a caller may add, remove or reorder entries
		// without affecting later calls. The list is grouped by category in insertion order: name,
		// address, phone, email, industry, instant messaging, other. That is topids 1, 5, 4, 7, 6,
		// 9, 10, not ascending, so code that needs topid order must sort.
		List<TagInfo> list_tag = new ArrayList<TagInfo>();
		// 姓名
		TagInfo name_c_tag = new TagInfo();
		// Item ids start again at 1 inside every category, so tid alone does not identify a tag in
		// this list. For example, tid 1 occurs under topids 1, 5, 4, 7, 6, 9 and 10. Lookups must
		// match on the (topid, tid) pair.
		name_c_tag.setTid(1);
		name_c_tag.setName("中文名");
		name_c_tag.setTopid(1);
		name_c_tag.setTopname("姓名");
		list_tag.add(name_c_tag);
		TagInfo name_e_tag = new TagInfo();
		name_e_tag.setTid(2);
		name_e_tag.setName("英文名");
		name_e_tag.setTopid(1);
		name_e_tag.setTopname("姓名");
		list_tag.add(name_e_tag);

		// 地址
		TagInfo address_w_tag = new TagInfo();
		// Address tags use topid 5 even though they are added before the phone group, which uses
		// topid 4. The topid values come from the setters, not from position in the list.
		address_w_tag.setTid(1);
		address_w_tag.setName("公司");
		address_w_tag.setTopid(5);
		address_w_tag.setTopname("地址");
		list_tag.add(address_w_tag);
		TagInfo address_f_tag = new TagInfo();
		address_f_tag.setTid(2);
		address_f_tag.setName("住宅");
		address_f_tag.setTopid(5);
		address_f_tag.setTopname("地址");
		list_tag.add(address_f_tag);
		TagInfo address_o_tag = new TagInfo();
		// tid 1000 marks the "其它" entry and tid 1001 the "自定义" entry. The address, phone, email,
		// instant-messaging and other groups each contain this same pair. The name and industry
		// groups have neither value.
		address_o_tag.setTid(1000);
		address_o_tag.setName("其它");
		address_o_tag.setTopid(5);
		address_o_tag.setTopname("地址");
		list_tag.add(address_o_tag);
		TagInfo address_ud_tag = new TagInfo();
		// The custom entry always takes tid 1001, one above the "其它" value of 1000, in each group
		// that has it.
		address_ud_tag.setTid(1001);
		address_ud_tag.setName("自定义");
		address_ud_tag.setTopid(5);
		address_ud_tag.setTopname("地址");
		list_tag.add(address_ud_tag);

		// 电话
		TagInfo phone_w_tag = new TagInfo();
		// Phone tags use topid 4 with ordinary tids 1 through 5, followed by the shared 1000 and
		// 1001 entries. That makes seven phone tags in all.
		phone_w_tag.setTid(1);
		phone_w_tag.setName("手机");
		phone_w_tag.setTopid(4);
		phone_w_tag.setTopname("电话");
		list_tag.add(phone_w_tag);
		TagInfo phone_f_tag = new TagInfo();
		phone_f_tag.setTid(2);
		phone_f_tag.setName("座机");
		phone_f_tag.setTopid(4);
		phone_f_tag.setTopname("电话");
		list_tag.add(phone_f_tag);
		TagInfo phone_fa_tag = new TagInfo();
		phone_fa_tag.setTid(3);
		phone_fa_tag.setName("传真");
		phone_fa_tag.setTopid(4);
		phone_fa_tag.setTopname("电话");
		list_tag.add(phone_fa_tag);
		TagInfo phone_wo_tag = new TagInfo();
		phone_wo_tag.setTid(4);
		phone_wo_tag.setName("办公");
		phone_wo_tag.setTopid(4);
		phone_wo_tag.setTopname("电话");
		list_tag.add(phone_wo_tag);
		TagInfo phone_t_tag = new TagInfo();
		phone_t_tag.setTid(5);
		phone_t_tag.setName("总机");
		phone_t_tag.setTopid(4);
		phone_t_tag.setTopname("电话");
		list_tag.add(phone_t_tag);
		TagInfo phone_o_tag = new TagInfo();
		// This is the same tid 1000 and name "其它" as in the address group. Only the topid of 4
		// tells the two entries apart.
		phone_o_tag.setTid(1000);
		phone_o_tag.setName("其它");
		phone_o_tag.setTopid(4);
		phone_o_tag.setTopname("电话");
		list_tag.add(phone_o_tag);
		TagInfo phone_ud_tag = new TagInfo();
		phone_ud_tag.setTid(1001);
		phone_ud_tag.setName("自定义");
		phone_ud_tag.setTopid(4);
		phone_ud_tag.setTopname("电话");
		list_tag.add(phone_ud_tag);

		// 邮箱
		TagInfo email_c_tag = new TagInfo();
		// Email tags use topid 7: tid 1 and tid 2 for the two named kinds, then 1000 and 1001. The
		// instant-messaging group below also has an entry named "邮箱", but it lives under topid 9,
		// so it is a different tag.
		email_c_tag.setTid(1);
		email_c_tag.setName("个人");
		email_c_tag.setTopid(7);
		email_c_tag.setTopname("邮箱");
		list_tag.add(email_c_tag);
		TagInfo email_w_tag = new TagInfo();
		email_w_tag.setTid(2);
		email_w_tag.setName("单位");
		email_w_tag.setTopid(7);
		email_w_tag.setTopname("邮箱");
		list_tag.add(email_w_tag);
		TagInfo email_o_tag = new TagInfo();
		email_o_tag.setTid(1000);
		email_o_tag.setName("其它");
		email_o_tag.setTopid(7);
		email_o_tag.setTopname("邮箱");
		list_tag.add(email_o_tag);
		TagInfo email_ud_tag = new TagInfo();
		email_ud_tag.setTid(1001);
		email_ud_tag.setName("自定义");
		email_ud_tag.setTopid(7);
		email_ud_tag.setTopname("邮箱");
		list_tag.add(email_ud_tag);

		// 行业
		TagInfo email_hy1_tag = new TagInfo();
		// Industry tags use topid 6 with tids running from 1 to 69, each exactly once and with no
		// gaps. getTradeImgByTid has a case for each of these tids and for no others. This group
		// has no 1000 or 1001 entry, so every industry tag it creates maps to an image.
		email_hy1_tag.setTid(1);
		email_hy1_tag.setName("计算机软件");
		email_hy1_tag.setTopid(6);
		email_hy1_tag.setTopname("行业");
		list_tag.add(email_hy1_tag);
		TagInfo email_hy2_tag = new TagInfo();
		email_hy2_tag.setTid(2);
		email_hy2_tag.setName("互联网");
		email_hy2_tag.setTopid(6);
		email_hy2_tag.setTopname("行业");
		list_tag.add(email_hy2_tag);
		TagInfo email_hy3_tag = new TagInfo();
		email_hy3_tag.setTid(3);
		email_hy3_tag.setName("通信");
		email_hy3_tag.setTopid(6);
		email_hy3_tag.setTopname("行业");
		list_tag.add(email_hy3_tag);
		TagInfo email_hy4_tag = new TagInfo();
		email_hy4_tag.setTid(4);
		email_hy4_tag.setName("电子商务");
		email_hy4_tag.setTopid(6);
		email_hy4_tag.setTopname("行业");
		list_tag.add(email_hy4_tag);
		TagInfo email_hy5_tag = new TagInfo();
		email_hy5_tag.setTid(5);
		email_hy5_tag.setName("手机软件");
		email_hy5_tag.setTopid(6);
		email_hy5_tag.setTopname("行业");
		list_tag.add(email_hy5_tag);
		TagInfo email_hy6_tag = new TagInfo();
		email_hy6_tag.setTid(6);
		email_hy6_tag.setName("仪器仪表");
		email_hy6_tag.setTopid(6);
		email_hy6_tag.setTopname("行业");
		list_tag.add(email_hy6_tag);
		TagInfo email_hy7_tag = new TagInfo();
		email_hy7_tag.setTid(7);
		email_hy7_tag.setName("自动化");
		email_hy7_tag.setTopid(6);
		email_hy7_tag.setTopname("行业");
		list_tag.add(email_hy7_tag);
		TagInfo email_hy8_tag = new TagInfo();
		email_hy8_tag.setTid(8);
		email_hy8_tag.setName("网络设备");
		email_hy8_tag.setTopid(6);
		email_hy8_tag.setTopname("行业");
		list_tag.add(email_hy8_tag);
		TagInfo email_hy9_tag = new TagInfo();
		email_hy9_tag.setTid(9);
		email_hy9_tag.setName("电子通讯");
		email_hy9_tag.setTopid(6);
		email_hy9_tag.setTopname("行业");
		list_tag.add(email_hy9_tag);
		TagInfo email_hy10_tag = new TagInfo();
		email_hy10_tag.setTid(10);
		email_hy10_tag.setName("电信运营");
		email_hy10_tag.setTopid(6);
		email_hy10_tag.setTopname("行业");
		list_tag.add(email_hy10_tag);
		TagInfo email_hy11_tag = new TagInfo();
		email_hy11_tag.setTid(11);
		email_hy11_tag.setName("电子技术");
		email_hy11_tag.setTopid(6);
		email_hy11_tag.setTopname("行业");
		list_tag.add(email_hy11_tag);
		TagInfo email_hy12_tag = new TagInfo();
		email_hy12_tag.setTid(12);
		email_hy12_tag.setName("计算机硬件");
		email_hy12_tag.setTopid(6);
		email_hy12_tag.setTopname("行业");
		list_tag.add(email_hy12_tag);
		TagInfo email_hy13_tag = new TagInfo();
		email_hy13_tag.setTid(13);
		email_hy13_tag.setName("会计");
		email_hy13_tag.setTopid(6);
		email_hy13_tag.setTopname("行业");
		// The industry tid is the only key the image lookup uses. Changing a tid here changes
		// which drawable is shown for this name, for example tid 13 maps to t_13.
		list_tag.add(email_hy13_tag);
		TagInfo email_hy14_tag = new TagInfo();
		email_hy14_tag.setTid(14);
		email_hy14_tag.setName("审计");
		email_hy14_tag.setTopid(6);
		email_hy14_tag.setTopname("行业");
		list_tag.add(email_hy14_tag);
		TagInfo email_hy15_tag = new TagInfo();
		email_hy15_tag.setTid(15);
		email_hy15_tag.setName("金融");
		email_hy15_tag.setTopid(6);
		email_hy15_tag.setTopname("行业");
		list_tag.add(email_hy15_tag);
		TagInfo email_hy16_tag = new TagInfo();
		email_hy16_tag.setTid(16);
		email_hy16_tag.setName("投资理财");
		email_hy16_tag.setTopid(6);
		email_hy16_tag.setTopname("行业");
		list_tag.add(email_hy16_tag);
		TagInfo email_hy17_tag = new TagInfo();
		email_hy17_tag.setTid(17);
		email_hy17_tag.setName("证券");
		email_hy17_tag.setTopid(6);
		email_hy17_tag.setTopname("行业");
		list_tag.add(email_hy17_tag);
		TagInfo email_hy18_tag = new TagInfo();
		email_hy18_tag.setTid(18);
		email_hy18_tag.setName("银行");
		email_hy18_tag.setTopid(6);
		email_hy18_tag.setTopname("行业");
		list_tag.add(email_hy18_tag);
		TagInfo email_hy19_tag = new TagInfo();
		email_hy19_tag.setTid(19);
		email_hy19_tag.setName("保险");
		email_hy19_tag.setTopid(6);
		email_hy19_tag.setTopname("行业");
		list_tag.add(email_hy19_tag);
		TagInfo email_hy20_tag = new TagInfo();
		email_hy20_tag.setTid(20);
		email_hy20_tag.setName("贸易出口");
		email_hy20_tag.setTopid(6);
		email_hy20_tag.setTopname("行业");
		list_tag.add(email_hy20_tag);
		TagInfo email_hy21_tag = new TagInfo();
		email_hy21_tag.setTid(21);
		email_hy21_tag.setName("批发零售");
		email_hy21_tag.setTopid(6);
		email_hy21_tag.setTopname("行业");
		list_tag.add(email_hy21_tag);
		TagInfo email_hy22_tag = new TagInfo();
		email_hy22_tag.setTid(22);
		email_hy22_tag.setName("快速消费");
		email_hy22_tag.setTopid(6);
		email_hy22_tag.setTopname("行业");
		list_tag.add(email_hy22_tag);
		TagInfo email_hy23_tag = new TagInfo();
		email_hy23_tag.setTid(23);
		email_hy23_tag.setName("服装");
		email_hy23_tag.setTopid(6);
		email_hy23_tag.setTopname("行业");
		list_tag.add(email_hy23_tag);
		TagInfo email_hy24_tag = new TagInfo();
		email_hy24_tag.setTid(24);
		email_hy24_tag.setName("纺织皮革");
		email_hy24_tag.setTopid(6);
		email_hy24_tag.setTopname("行业");
		list_tag.add(email_hy24_tag);
		TagInfo email_hy25_tag = new TagInfo();
		email_hy25_tag.setTid(25);
		email_hy25_tag.setName("家居生活");
		email_hy25_tag.setTopid(6);
		email_hy25_tag.setTopname("行业");
		list_tag.add(email_hy25_tag);
		TagInfo email_hy26_tag = new TagInfo();
		email_hy26_tag.setTid(26);
		email_hy26_tag.setName("家庭电器");
		email_hy26_tag.setTopid(6);
		email_hy26_tag.setTopname("行业");
		list_tag.add(email_hy26_tag);
		TagInfo email_hy27_tag = new TagInfo();
		email_hy27_tag.setTid(27);
		email_hy27_tag.setName("玩具");
		email_hy27_tag.setTopid(6);
		email_hy27_tag.setTopname("行业");
		list_tag.add(email_hy27_tag);
		TagInfo email_hy28_tag = new TagInfo();
		email_hy28_tag.setTid(28);
		email_hy28_tag.setName("奢侈用品");
		email_hy28_tag.setTopid(6);
		email_hy28_tag.setTopname("行业");
		list_tag.add(email_hy28_tag);
		TagInfo email_hy29_tag = new TagInfo();
		email_hy29_tag.setTid(29);
		email_hy29_tag.setName("收藏");
		email_hy29_tag.setTopid(6);
		email_hy29_tag.setTopname("行业");
		list_tag.add(email_hy29_tag);
		TagInfo email_hy30_tag = new TagInfo();
		email_hy30_tag.setTid(30);
		email_hy30_tag.setName("机械制造");
		email_hy30_tag.setTopid(6);
		email_hy30_tag.setTopname("行业");
		list_tag.add(email_hy30_tag);
		TagInfo email_hy31_tag = new TagInfo();
		email_hy31_tag.setTid(31);
		email_hy31_tag.setName("重工业");
		email_hy31_tag.setTopid(6);
		email_hy31_tag.setTopname("行业");
		list_tag.add(email_hy31_tag);
		TagInfo email_hy32_tag = new TagInfo();
		email_hy32_tag.setTid(32);
		email_hy32_tag.setName("制药");
		email_hy32_tag.setTopid(6);
		email_hy32_tag.setTopname("行业");
		list_tag.add(email_hy32_tag);
		TagInfo email_hy33_tag = new TagInfo();
		email_hy33_tag.setTid(33);
		email_hy33_tag.setName("医疗卫生");
		email_hy33_tag.setTopid(6);
		email_hy33_tag.setTopname("行业");
		list_tag.add(email_hy33_tag);
		TagInfo email_hy34_tag = new TagInfo();
		email_hy34_tag.setTid(34);
		email_hy34_tag.setName("医疗设备");
		email_hy34_tag.setTopid(6);
		email_hy34_tag.setTopname("行业");
		list_tag.add(email_hy34_tag);
		TagInfo email_hy35_tag = new TagInfo();
		email_hy35_tag.setTid(35);
		email_hy35_tag.setName("医疗护理");
		email_hy35_tag.setTopid(6);
		email_hy35_tag.setTopname("行业");
		// The industry entries continue in strict tid order. An entry inserted in the middle would
		// need a fresh tid above 69 and a matching case in getTradeImgByTid, or it gets no image.
		list_tag.add(email_hy35_tag);
		TagInfo email_hy36_tag = new TagInfo();
		email_hy36_tag.setTid(36);
		email_hy36_tag.setName("家政服务");
		email_hy36_tag.setTopid(6);
		email_hy36_tag.setTopname("行业");
		list_tag.add(email_hy36_tag);
		TagInfo email_hy37_tag = new TagInfo();
		email_hy37_tag.setTid(37);
		email_hy37_tag.setName("医院");
		email_hy37_tag.setTopid(6);
		email_hy37_tag.setTopname("行业");
		list_tag.add(email_hy37_tag);
		TagInfo email_hy38_tag = new TagInfo();
		email_hy38_tag.setTid(38);
		email_hy38_tag.setName("广告媒体");
		email_hy38_tag.setTopid(6);
		email_hy38_tag.setTopname("行业");
		list_tag.add(email_hy38_tag);
		TagInfo email_hy39_tag = new TagInfo();
		email_hy39_tag.setTid(39);
		email_hy39_tag.setName("文化出版");
		email_hy39_tag.setTopid(6);
		email_hy39_tag.setTopname("行业");
		list_tag.add(email_hy39_tag);
		TagInfo email_hy40_tag = new TagInfo();
		email_hy40_tag.setTid(40);
		email_hy40_tag.setName("影视");
		email_hy40_tag.setTopid(6);
		email_hy40_tag.setTopname("行业");
		list_tag.add(email_hy40_tag);
		TagInfo email_hy41_tag = new TagInfo();
		email_hy41_tag.setTid(41);
		email_hy41_tag.setName("艺术");
		email_hy41_tag.setTopid(6);
		email_hy41_tag.setTopname("行业");
		list_tag.add(email_hy41_tag);
		TagInfo email_hy42_tag = new TagInfo();
		email_hy42_tag.setTid(42);
		email_hy42_tag.setName("印刷包装");
		email_hy42_tag.setTopid(6);
		email_hy42_tag.setTopname("行业");
		list_tag.add(email_hy42_tag);
		TagInfo email_hy43_tag = new TagInfo();
		email_hy43_tag.setTid(43);
		email_hy43_tag.setName("造纸");
		email_hy43_tag.setTopid(6);
		email_hy43_tag.setTopname("行业");
		list_tag.add(email_hy43_tag);
		TagInfo email_hy44_tag = new TagInfo();
		email_hy44_tag.setTid(44);
		email_hy44_tag.setName("房地产开发");
		email_hy44_tag.setTopid(6);
		email_hy44_tag.setTopname("行业");
		list_tag.add(email_hy44_tag);
		TagInfo email_hy45_tag = new TagInfo();
		email_hy45_tag.setTid(45);
		email_hy45_tag.setName("建筑");
		email_hy45_tag.setTopid(6);
		email_hy45_tag.setTopname("行业");
		list_tag.add(email_hy45_tag);
		TagInfo email_hy46_tag = new TagInfo();
		email_hy46_tag.setTid(46);
		email_hy46_tag.setName("物业管理");
		email_hy46_tag.setTopid(6);
		email_hy46_tag.setTopname("行业");
		list_tag.add(email_hy46_tag);
		TagInfo email_hy47_tag = new TagInfo();
		email_hy47_tag.setTid(47);
		email_hy47_tag.setName("商业招商");
		email_hy47_tag.setTopid(6);
		email_hy47_tag.setTopname("行业");
		list_tag.add(email_hy47_tag);
		TagInfo email_hy48_tag = new TagInfo();
		email_hy48_tag.setTid(48);
		email_hy48_tag.setName("中介服务");
		email_hy48_tag.setTopid(6);
		email_hy48_tag.setTopname("行业");
		list_tag.add(email_hy48_tag);
		TagInfo email_hy49_tag = new TagInfo();
		email_hy49_tag.setTid(49);
		email_hy49_tag.setName("专业服务");
		email_hy49_tag.setTopid(6);
		email_hy49_tag.setTopname("行业");
		list_tag.add(email_hy49_tag);
		TagInfo email_hy50_tag = new TagInfo();
		email_hy50_tag.setTid(50);
		email_hy50_tag.setName("教育");
		email_hy50_tag.setTopid(6);
		email_hy50_tag.setTopname("行业");
		list_tag.add(email_hy50_tag);
		TagInfo email_hy51_tag = new TagInfo();
		email_hy51_tag.setTid(51);
		email_hy51_tag.setName("培训结构");
		email_hy51_tag.setTopid(6);
		email_hy51_tag.setTopname("行业");
		list_tag.add(email_hy51_tag);
		TagInfo email_hy52_tag = new TagInfo();
		email_hy52_tag.setTid(52);
		email_hy52_tag.setName("法律");
		email_hy52_tag.setTopid(6);
		email_hy52_tag.setTopname("行业");
		list_tag.add(email_hy52_tag);
		TagInfo email_hy53_tag = new TagInfo();
		email_hy53_tag.setTid(53);
		email_hy53_tag.setName("餐饮服务");
		email_hy53_tag.setTopid(6);
		email_hy53_tag.setTopname("行业");
		list_tag.add(email_hy53_tag);
		TagInfo email_hy54_tag = new TagInfo();
		email_hy54_tag.setTid(54);
		email_hy54_tag.setName("酒店");
		email_hy54_tag.setTopid(6);
		email_hy54_tag.setTopname("行业");
		list_tag.add(email_hy54_tag);
		TagInfo email_hy55_tag = new TagInfo();
		email_hy55_tag.setTid(55);
		email_hy55_tag.setName("旅游");
		email_hy55_tag.setTopid(6);
		email_hy55_tag.setTopname("行业");
		list_tag.add(email_hy55_tag);
		TagInfo email_hy56_tag = new TagInfo();
		email_hy56_tag.setTid(56);
		email_hy56_tag.setName("娱乐休闲");
		email_hy56_tag.setTopid(6);
		email_hy56_tag.setTopname("行业");
		list_tag.add(email_hy56_tag);
		TagInfo email_hy57_tag = new TagInfo();
		email_hy57_tag.setTid(57);
		email_hy57_tag.setName("体育");
		email_hy57_tag.setTopid(6);
		email_hy57_tag.setTopname("行业");
		list_tag.add(email_hy57_tag);
		TagInfo email_hy58_tag = new TagInfo();
		email_hy58_tag.setTid(58);
		email_hy58_tag.setName("美容保健");
		email_hy58_tag.setTopid(6);
		email_hy58_tag.setTopname("行业");
		list_tag.add(email_hy58_tag);
		TagInfo email_hy59_tag = new TagInfo();
		email_hy59_tag.setTid(59);
		email_hy59_tag.setName("交通运输");
		email_hy59_tag.setTopid(6);
		email_hy59_tag.setTopname("行业");
		list_tag.add(email_hy59_tag);
		TagInfo email_hy60_tag = new TagInfo();
		email_hy60_tag.setTid(60);
		email_hy60_tag.setName("物流管理");
		email_hy60_tag.setTopid(6);
		email_hy60_tag.setTopname("行业");
		list_tag.add(email_hy60_tag);
		TagInfo email_hy61_tag = new TagInfo();
		email_hy61_tag.setTid(61);
		email_hy61_tag.setName("航天航空");
		email_hy61_tag.setTopid(6);
		email_hy61_tag.setTopname("行业");
		list_tag.add(email_hy61_tag);
		TagInfo email_hy62_tag = new TagInfo();
		email_hy62_tag.setTid(62);
		email_hy62_tag.setName("石油");
		email_hy62_tag.setTopid(6);
		email_hy62_tag.setTopname("行业");
		list_tag.add(email_hy62_tag);
		TagInfo email_hy63_tag = new TagInfo();
		email_hy63_tag.setTid(63);
		email_hy63_tag.setName("化工");
		email_hy63_tag.setTopid(6);
		email_hy63_tag.setTopname("行业");
		list_tag.add(email_hy63_tag);
		TagInfo email_hy64_tag = new TagInfo();
		email_hy64_tag.setTid(64);
		email_hy64_tag.setName("矿产");
		email_hy64_tag.setTopid(6);
		email_hy64_tag.setTopname("行业");
		list_tag.add(email_hy64_tag);
		TagInfo email_hy65_tag = new TagInfo();
		email_hy65_tag.setTid(65);
		email_hy65_tag.setName("水电利");
		email_hy65_tag.setTopid(6);
		email_hy65_tag.setTopname("行业");
		list_tag.add(email_hy65_tag);
		TagInfo email_hy66_tag = new TagInfo();
		email_hy66_tag.setTid(66);
		email_hy66_tag.setName("新能源");
		email_hy66_tag.setTopid(6);
		email_hy66_tag.setTopname("行业");
		list_tag.add(email_hy66_tag);
		TagInfo email_hy67_tag = new TagInfo();
		email_hy67_tag.setTid(67);
		email_hy67_tag.setName("政府");
		email_hy67_tag.setTopid(6);
		email_hy67_tag.setTopname("行业");
		list_tag.add(email_hy67_tag);
		TagInfo email_hy68_tag = new TagInfo();
		email_hy68_tag.setTid(68);
		email_hy68_tag.setName("公共事业");
		email_hy68_tag.setTopid(6);
		email_hy68_tag.setTopname("行业");
		list_tag.add(email_hy68_tag);
		TagInfo email_hy69_tag = new TagInfo();
		email_hy69_tag.setTid(69);
		email_hy69_tag.setName("慈善机构");
		email_hy69_tag.setTopid(6);
		email_hy69_tag.setTopname("行业");
		// This is the last industry tag, tid 69, the highest value getTradeImgByTid handles.
		list_tag.add(email_hy69_tag);

		// 即时通
		TagInfo business_e_tag = new TagInfo();
		// Instant-messaging tags use topid 9 with tids 1 through 6, then 1000 and 1001, which
		// gives eight tags. getFieldByTopid maps this category to "im".
		business_e_tag.setTid(1);
		business_e_tag.setName("邮箱");
		business_e_tag.setTopid(9);
		business_e_tag.setTopname("即时通");
		list_tag.add(business_e_tag);
		TagInfo business_g_tag = new TagInfo();
		business_g_tag.setTid(2);
		business_g_tag.setName("微信号");
		business_g_tag.setTopid(9);
		business_g_tag.setTopname("即时通");
		list_tag.add(business_g_tag);
		TagInfo business_m_tag = new TagInfo();
		business_m_tag.setTid(3);
		business_m_tag.setName("网址");
		business_m_tag.setTopid(9);
		business_m_tag.setTopname("即时通");
		list_tag.add(business_m_tag);
		TagInfo business_h_tag = new TagInfo();
		business_h_tag.setTid(4);
		business_h_tag.setName("QQ");
		business_h_tag.setTopid(9);
		business_h_tag.setTopname("即时通");
		list_tag.add(business_h_tag);
		TagInfo business_n_tag = new TagInfo();
		business_n_tag.setTid(5);
		business_n_tag.setName("新浪微博");
		business_n_tag.setTopid(9);
		business_n_tag.setTopname("即时通");
		list_tag.add(business_n_tag);
		TagInfo business_q_tag = new TagInfo();
		business_q_tag.setTid(6);
		business_q_tag.setName("腾讯微博");
		business_q_tag.setTopid(9);
		business_q_tag.setTopname("即时通");
		list_tag.add(business_q_tag);
		TagInfo business_o_tag = new TagInfo();
		business_o_tag.setTid(1000);
		business_o_tag.setName("其它");
		business_o_tag.setTopid(9);
		business_o_tag.setTopname("即时通");
		list_tag.add(business_o_tag);
		TagInfo business_ud_tag = new TagInfo();
		business_ud_tag.setTid(1001);
		business_ud_tag.setName("自定义");
		business_ud_tag.setTopid(9);
		business_ud_tag.setTopname("即时通");
		list_tag.add(business_ud_tag);

		// 其它
		TagInfo other_p_tag = new TagInfo();
		// Tags in the "other" category use topid 10. The display name "其它" appears both as the
		// category name and as the item name of the tid 1000 entry.
		other_p_tag.setTid(1);
		other_p_tag.setName("支付宝");
		other_p_tag.setTopid(10);
		other_p_tag.setTopname("其它");
		list_tag.add(other_p_tag);
		TagInfo other_b_tag = new TagInfo();
		other_b_tag.setTid(2);
		other_b_tag.setName("银行帐号");
		other_b_tag.setTopid(10);
		other_b_tag.setTopname("其它");
		list_tag.add(other_b_tag);
		TagInfo other_bc_tag = new TagInfo();
		other_bc_tag.setTid(1000);
		other_bc_tag.setName("其它");
		other_bc_tag.setTopid(10);
		other_bc_tag.setTopname("其它");
		list_tag.add(other_bc_tag);
		TagInfo other_ud_tag = new TagInfo();
		other_ud_tag.setTid(1001);
		other_ud_tag.setName("自定义");
		other_ud_tag.setTopid(10);
		other_ud_tag.setTopname("其它");
		list_tag.add(other_ud_tag);

		// The list holds 98 tags: name 2, address 4, phone 7, email 4, industry 69, instant
		// messaging 8 and other 4. topid 8 has a topname in getAddItem and a field key in
		// getFieldByTopid, yet no preset tag uses it.
		return list_tag;
	}

	/**
	 * 根据内容和topid创建添加项标签
	 */
	public static TagInfo getAddItem(String content, int topid) {
		// Builds a single tag for text the user typed. The content becomes the item name, and the
		// topid selects the category.
		TagInfo addtag = new TagInfo();
		addtag.setTopid(topid);
		// Every tag made here gets tid 10, whatever the content or the topid. Two added items in
		// the same category therefore share the same (topid, tid) pair. Under topid 6 the pair
		// also equals that of the preset industry tag with tid 10.
		addtag.setTid(10);
		addtag.setName(content);
		// The topid to topname mapping matches the category names used in getDefaultTag. It also
		// adds topid 8, "网站", which has no preset tags. For a topid outside 1, 4–10, such as 2 or
		// 3, setTopname is never called. The tag then keeps whatever topname a new TagInfo starts
		// with.
		switch (topid) {
		case 1:
			addtag.setTopname("姓名");
			break;
		case 4:
			addtag.setTopname("电话");
			break;
		case 5:
			addtag.setTopname("地址");
			break;
		case 6:
			addtag.setTopname("行业");
			break;
		case 7:
			addtag.setTopname("邮箱");
			break;
		case 8:
			addtag.setTopname("网站");
			break;
		case 9:
			addtag.setTopname("即时通");
			break;
		case 10:
			addtag.setTopname("其它");
			break;
		// No exception is thrown for an unknown topid. The tag is still returned with its topid,
		// its tid of 10 and its name set.
		default:
			break;
		}
		return addtag;
	}

	/**
	 * 根据topid获得字段名称
	 */
	public static String getFieldByTopid(int topid) {
		// Starts as the empty string, which is what the method returns for any topid without a
		// case. For example, getFieldByTopid(2) returns "" and getFieldByTopid(6) returns
		// "hangye".
		String result = "";
		// The cases cover the same topids as getAddItem: 1, 4, 5, 6, 7, 8, 9 and 10. A new
		// category needs a case in both methods to get both a topname and a field key.
		switch (topid) {
		case 1:
			result = "name";
			break;
		case 4:
			result = "phone";
			break;
		case 5:
			result = "address";
			break;
		case 6:
			result = "hangye";
			break;
		case 7:
			result = "email";
			break;
		case 8:
			result = "website";
			break;
		case 9:
			result = "im";
			break;
		case 10:
			result = "other";
			break;
		// An unmatched topid leaves result unchanged, so callers test for the empty string rather
		// than for null.
		default:
			break;
		}
		return result;
	}

	/**
	 * 根据tid获得行业图片资源
	 */
	public static int getTradeImgByTid(int tid) {
		// 0 is the fallback and is not a resource that the build generates. A caller that passes
		// the result to an image view should handle 0 as "no image".
		int result = 0;
		// The switch is keyed on tid alone and does not check the topid. It therefore gives an
		// image only when called with an industry tag's tid. Calling it with a phone tag's tid 3
		// still returns t_3, and a 1000 or 1001 tid returns 0.
		switch (tid) {
		case 1:
			// Each case k from 1 to 69 returns the drawable named t_k. For example, tid 1 gives
			// R.drawable.t_1 and tid 69 gives R.drawable.t_69, matching the industry tags in
			// getDefaultTag.
			result = R.drawable.t_1;
			break;
		case 2:
			result = R.drawable.t_2;
			break;
		case 3:
			result = R.drawable.t_3;
			break;
		case 4:
			result = R.drawable.t_4;
			break;
		case 5:
			result = R.drawable.t_5;
			break;
		case 6:
			result = R.drawable.t_6;
			break;
		case 7:
			result = R.drawable.t_7;
			break;
		case 8:
			result = R.drawable.t_8;
			break;
		case 9:
			result = R.drawable.t_9;
			break;
		case 10:
			result = R.drawable.t_10;
			break;
		case 11:
			result = R.drawable.t_11;
			break;
		case 12:
			result = R.drawable.t_12;
			break;
		case 13:
			result = R.drawable.t_13;
			break;
		case 14:
			result = R.drawable.t_14;
			break;
		case 15:
			result = R.drawable.t_15;
			break;
		case 16:
			result = R.drawable.t_16;
			break;
		case 17:
			result = R.drawable.t_17;
			break;
		case 18:
			result = R.drawable.t_18;
			break;
		case 19:
			result = R.drawable.t_19;
			break;
		case 20:
			result = R.drawable.t_20;
			break;
		case 21:
			result = R.drawable.t_21;
			break;
		case 22:
			result = R.drawable.t_22;
			break;
		case 23:
			result = R.drawable.t_23;
			break;
		case 24:
			result = R.drawable.t_24;
			break;
		case 25:
			// The pattern holds in the middle of the range: tid 25, the preset industry entry
			// "家居生活", resolves to t_25.
			result = R.drawable.t_25;
			break;
		case 26:
			result = R.drawable.t_26;
			break;
		case 27:
			result = R.drawable.t_27;
			break;
		case 28:
			result = R.drawable.t_28;
			break;
		case 29:
			result = R.drawable.t_29;
			break;
		case 30:
			result = R.drawable.t_30;
			break;
		case 31:
			result = R.drawable.t_31;
			break;
		case 32:
			result = R.drawable.t_32;
			break;
		case 33:
			result = R.drawable.t_33;
			break;
		case 34:
			result = R.drawable.t_34;
			break;
		case 35:
			result = R.drawable.t_35;
			break;
		case 36:
			result = R.drawable.t_36;
			break;
		case 37:
			result = R.drawable.t_37;
			break;
		case 38:
			result = R.drawable.t_38;
			break;
		case 39:
			result = R.drawable.t_39;
			break;
		case 40:
			result = R.drawable.t_40;
			break;
		case 41:
			result = R.drawable.t_41;
			break;
		case 42:
			result = R.drawable.t_42;
			break;
		case 43:
			result = R.drawable.t_43;
			break;
		case 44:
			result = R.drawable.t_44;
			break;
		case 45:
			result = R.drawable.t_45;
			break;
		case 46:
			result = R.drawable.t_46;
			break;
		case 47:
			result = R.drawable.t_47;
			break;
		case 48:
			result = R.drawable.t_48;
			break;
		case 49:
			result = R.drawable.t_49;
			break;
		case 50:
			result = R.drawable.t_50;
			break;
		case 51:
			result = R.drawable.t_51;
			break;
		case 52:
			result = R.drawable.t_52;
			break;
		case 53:
			result = R.drawable.t_53;
			break;
		case 54:
			result = R.drawable.t_54;
			break;
		case 55:
			result = R.drawable.t_55;
			break;
		case 56:
			result = R.drawable.t_56;
			break;
		case 57:
			result = R.drawable.t_57;
			break;
		case 58:
			result = R.drawable.t_58;
			break;
		case 59:
			result = R.drawable.t_59;
			break;
		case 60:
			result = R.drawable.t_60;
			break;
		case 61:
			result = R.drawable.t_61;
			break;
		case 62:
			result = R.drawable.t_62;
			break;
		case 63:
			result = R.drawable.t_63;
			break;
		case 64:
			result = R.drawable.t_64;
			break;
		case 65:
			result = R.drawable.t_65;
			break;
		case 66:
			result = R.drawable.t_66;
			break;
		case 67:
			result = R.drawable.t_67;
			break;
		case 68:
			result = R.drawable.t_68;
			break;
		case 69:
			// This is the last mapped case. A tid of 70 or more falls through to the default
			// branch.
			result = R.drawable.t_69;
			break;
		// Unmatched tids, including 0, negatives and values above 69, leave result at 0.
		default:
			break;
		}
		// The value is an Android resource id from the generated R class, or 0. It is not an index
		// or a position in the tag list.
		return result;
	}
}
