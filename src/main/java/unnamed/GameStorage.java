/*
 * Persists game data in seven record stores named "0" to "6", each holding a fixed number of
 * fixed-size records made of packed fields, and holds the game's text table. The static
 * initializer fixes each store's record count and field widths, and derives field offsets and
 * record sizes from them. Every read and write then addresses a value by store, record and field.
 * createRecordStores has to succeed before any read or write, because the accessors open stores
 * without creating them. loadTexts copies slices of the text table into the named arrays, and the
 * format methods fill "%U" placeholders in a chosen text.
 */
package unnamed;

import com.ixvovio.game.GameMIDletAST;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameStorage {
   // Number of fields in each record store's records
   public static final byte[] fieldCounts;
   // Byte width of every field, per record store
   public static final byte[][] fieldWidths;
   /**
    * How many records each store gets when created or reset; record i lives under record ID i + 1.
    */
   public static final byte[] recordCounts;
   /**
    * Total bytes per record, filled in by the static initializer; every value here is small enough
    * for a byte.
    */
   public static final byte[] recordSizes;
   /**
    * Start of each field within its record, indexed by store, then field; field 0 always starts at
    * 0.
    */
   public static final byte[][] fieldOffsets;
   /**
    * Full text table, indexed by number; the other String arrays are slices of it that loadTexts
    * fills.
    */
   public static String[] texts;
   public static String[] menuLabels;
   public static String[] gunnerNames;
   public static String[] weaponNames;
   public static String[] weaponHints;
   public static String[] hintTexts;
   public static String[] specialBlockNames;
   public static String[] soundOnLabel;
   public static String[] soundOffLabel;

   static {
      recordCounts = new byte[7];
      recordCounts[0] = 1;
      recordCounts[1] = 3;
      recordCounts[2] = 1;
      recordCounts[3] = 8;
      recordCounts[4] = 8;
      recordCounts[5] = 12;
      recordCounts[6] = 1;
      recordSizes = new byte[7];
      fieldCounts = new byte[7];
      fieldCounts[0] = 1;
      fieldCounts[1] = 4;
      fieldCounts[2] = 5;
      fieldCounts[3] = 2;
      fieldCounts[4] = 2;
      fieldCounts[5] = 1;
      fieldCounts[6] = 1;
      fieldWidths = new byte[7][];
      fieldWidths[0] = new byte[1];
      fieldWidths[0][0] = 1;
      fieldWidths[1] = new byte[4];
      fieldWidths[1][0] = 1;
      fieldWidths[1][1] = 4;
      fieldWidths[1][2] = 4;
      fieldWidths[1][3] = 1;
      fieldWidths[2] = new byte[5];
      fieldWidths[2][0] = 2;
      fieldWidths[2][1] = 1;
      fieldWidths[2][2] = 4;
      fieldWidths[2][3] = 1;
      fieldWidths[2][4] = 1;
      fieldWidths[3] = new byte[2];
      fieldWidths[3][0] = 10;
      fieldWidths[3][1] = 4;
      fieldWidths[4] = new byte[2];
      fieldWidths[4][0] = 10;
      fieldWidths[4][1] = 4;
      fieldWidths[5] = new byte[1];
      fieldWidths[5][0] = 1;
      fieldWidths[6] = new byte[1];
      fieldWidths[6][0] = 10;
      fieldOffsets = new byte[7][];

      // Fields are packed back to back; the record size is the end of the last field
      for(int storeIndex = 0; storeIndex < 7; ++storeIndex) {
         // The new array starts zeroed, so field 0 keeps offset 0. For store 1, with widths
         // 1,4,4,1, the offsets become 0,1,5,9.
         fieldOffsets[storeIndex] = new byte[fieldCounts[storeIndex]];

         for(int field = 1; field < fieldCounts[storeIndex]; ++field) {
            fieldOffsets[storeIndex][field] = (byte)(fieldOffsets[storeIndex][field - 1] + fieldWidths[storeIndex][field - 1]);
            if (field == fieldCounts[storeIndex] - 1) {
               recordSizes[storeIndex] = (byte)(fieldOffsets[storeIndex][field] + fieldWidths[storeIndex][field]);
            }
         }

         // Needed outside the loop because one-field stores never enter it. Store 1 ends at 9 + 1
         // = 10 bytes, and store 3, with widths 10,4, ends at 10 + 4 = 14.
         recordSizes[storeIndex] = (byte)(fieldOffsets[storeIndex][fieldCounts[storeIndex] - 1] + fieldWidths[storeIndex][fieldCounts[storeIndex] - 1]);
      }

      texts = new String[]{"经典模式", "生存模式", "高分榜", "祝您快乐", "重设数据", "设置", "帮助", "关于", "退出", "沃卡特", "斯皮卡特", "特贝特", "声音开", "震动开", "声音关", "震动关", "玩法: 左右键或4,6键:左右移 动.下键中间键或8,5键: 获得方块.上键或2键: 发射方块.*键:激活超 级武器或者放弃循环 奖励搭配4个或以上相 同颜色的方块并抛出 他们不要让这些方块 接触到底部.", "超级武器已准备好.请 按*键激活", "当被抛出的时候制造 一个引爆方块去毁坏 它附近的方块", "帮助填充方块计数表.", "射击所有临近的方块.", "射击此阻碍物周围的 方块来清除它.", "清除整行.", "射击此阻碍物周围的 方块2次来清除它.", "暂时阻止生成新的行.", "尽快射击它周围方块 以免它会同化其周围 方块!", "射击所有匹配好的同 色方块.", "清除整列.", "超级炸弹", "超级方块", "放射炸弹", "石头方块", "行炸弹", "金属方块", "冻结炸弹", "毒辣方块", "颜色炸弹", "列炸弹", "等离子炮", "焊接弹头", "中子脉冲", "%U:按向下键, 中间键或5,8键开火!", "%U:自动瞄准并 射击!", "%U:冻结时间并 摧毁有害方块!", "超级武器装备!", "非常好!", "%U%完成", "1分钟", "%U分钟", "", "射击%U方块", "一直射击直至失败!", "比赛时间:%U", "玩法: 按向下键,中间键,8键或5 键收集最多6个同色方块. 按向上键或2键放开方块. 按向左键或4键左移.按 向右键或6键右移.找到4 个或以上同色方块就可 以射击!组合可以得到更 高的分数!3个枪手都有 各自独特的超级武器.一 旦完全装备好后,按*号 键启动. 经典模式:射击方块使右 边的计数表提高!升级你 的武器,当达到一定的级 别将打开更多的枪手.每 4关会到达新的站点开 始新的里程! 生存模式:一直射击直至 失败!看你能坚持多长时 间? 循环奖励:要射击并尽量 使所有的方块都被削去. 按*号键放弃该奖励. 特殊方块 #0超级炸弹:形成爆炸性 方块摧毁所有周围的方 块. #1超级方块:帮助填充方 块计数表. #2放射方块:射击所有临 近的方块. #3石头方块:射击此障碍 物周围的方块来清除它. #4金属方块:射击此障碍 物周围的方块2次来清除 它. #5冻结炸弹:暂时阻止生 成新的行. #6毒辣方块:尽快射击它 周围方块以免它会同化 其周围方块. #7列炸弹:清除整列. #8行炸弹:清除整行. #9颜色炸弹:消去现有的 所有颜色相同的方块. 高分名字只能输入英文. 只有三次机会继续未完 成的级别否则只能从该 历程重新开始. 重设数据记录时高分榜 也会被清空.", "这样会删掉你所保存的 游戏和所有枪手的进展 情况以及高分榜也会被 清空.你想继续吗?", "这个循环奖励一共有 %U得分.在规定时间 内射击所有方块!", "游戏结束", "哈雷惊破天 版本%U 2004,2005 Lumenfold 游戏公司.翻版必纠.  由Tidewell公司开发并发 行.游戏代码版权 2005 Tidewell公司.翻版必纠. 客服电话:55501000 客服邮件:help@support.example ", "如果开始新游戏以前的 存档将会丢失:", "级别 %U", "你想继续保存的游戏吗?", "选择一个起始点", "选择级别", "返回主菜单?", "你愿意离开游戏吗?", "你可以提取上一次的存 档,进行马?", "最后的机会", "经典模式", "生存模式", "主菜单", "暂停", "新的", "是", "不是", "重新开始", "继续游戏", "返回", "继续", "暂停", "确定", "删除", "取消", "连接中", "级别%U", "直接跳关", "统计", "超级组合:", "游戏时间:", "点数:", "选择人物", "完成", "所用时间:", "进度被保存", "循环奖励统计", "数值:", "还剩%U个", "清除的奖励", "方块被清除", "丰厚的奖励", "总数:", "过关", "最后得分", "经典模式", "生存模式", "", "", "最高关卡", "最长的时间", "已完成级别", "你创造了新纪录%U", "这是一个新的纪录", "输入您的名字", "", "", "", "你将快速充电", "你的射击消去%U 方块", "你的%U已经被更 改为耐性更长", "现在你的%U破坏 了前2行", "现在你的%U破坏 了铁块和石块", "现在你的%U破坏 了铁块", "现在你的%U破坏 了中毒的方块", "你的%U将导致所 有的障碍方块都变成 爆炸方块", "跳过这个任务去解开一 个新的人物", "完成此任务为了一个循 环奖励", "完成此任务将升级", "新游戏将替代之后的游 戏", "%U新纪录"};
      // Sized from the menu item count so loadTexts can fill one label per item.
      menuLabels = new String[GameMIDletAST.menuItemCount];
      gunnerNames = new String[3];
      weaponNames = new String[3];
      weaponHints = new String[3];
      hintTexts = new String[12];
      specialBlockNames = new String[10];
      soundOnLabel = new String[1];
      soundOffLabel = new String[1];
   }

   // Creates all record stores with zeroed records when none exist yet
   public static boolean createRecordStores() {
      // Stores are created only when this suite has none at all. When creation stops partway, the
      // stores made so far are deleted again and false is returned, so the next start tries anew.
      if (RecordStore.listRecordStores() == null) {
         try {
            for(int storeIndex = 0; storeIndex < 7; ++storeIndex) {
               // Opening with create set to true makes the store, and a fresh store hands out
               // record IDs from 1, which the accessors rely on.
               RecordStore store = RecordStore.openRecordStore(Integer.toString(storeIndex), true);

               try {
                  for(int recordIndex = 0; recordIndex < recordCounts[storeIndex]; ++recordIndex) {
                     byte[] data = new byte[recordSizes[storeIndex]];
                     // Each record starts as all zero bytes, so every numeric field reads back as
                     // 0 and every flag as false.
                     store.addRecord(data, 0, data.length);
                  }
               } finally {
                  // Closed in finally so that a failing addRecord still releases the store before
                  // the catch deletes it.
                  store.closeRecordStore();
               }
            }
         } catch (RecordStoreException e) {
            for(int storeIndex = 0; storeIndex < 7; ++storeIndex) {
               try {
                  // A store that was never created throws here; the exception is ignored so the
                  // loop keeps removing the rest.
                  RecordStore.deleteRecordStore(Integer.toString(storeIndex));
               } catch (RecordStoreException notThere) {
               }
            }
            return false;
         }

         return true;
      } else {
         // Even a single existing store means the stores are treated as already set up, and
         // nothing is created.
         return false;
      }
   }

   /**
    * Overwrites every record of one store with zeros in place instead of recreating it. The store
    * must already exist with record IDs 1 to its record count. Any failure is swallowed, and
    * records written before it stay zeroed.
    */
   public static void resetRecordStore(int storeIndex) {
      try {
         RecordStore store = RecordStore.openRecordStore(Integer.toString(storeIndex), false);

         for(int recordIndex = 0; recordIndex < recordCounts[storeIndex]; ++recordIndex) {
            byte[] data = new byte[recordSizes[storeIndex]];
            store.setRecord(recordIndex + 1, data, 0, data.length);
         }

         store.closeRecordStore();
      } catch (RecordStoreException e) {
      }

   }

   public static byte[] readBytes(int storeIndex, int recordIndex, int field) {
      // Allocated before the store is touched, so any failure leaves this zero-filled array as the
      // result.
      byte[] result = new byte[fieldWidths[storeIndex][field]];

      try {
         RecordStore store = RecordStore.openRecordStore(Integer.toString(storeIndex), false);
         // Record IDs start at 1, so record index 0 is ID 1.
         byte[] record = store.getRecord(recordIndex + 1);
         store.closeRecordStore();
         // Copies only this field's slice, starting at its offset within the packed record.
         System.arraycopy(record, fieldOffsets[storeIndex][field], result, 0, result.length);
      } catch (Exception e) {
      }

      return result;
   }

   // Reads a field as a big-endian unsigned value
   public static int readInt(int storeIndex, int recordIndex, int field) {
      byte[] bytes = readBytes(storeIndex, recordIndex, field);
      int value = 0;

      // The last byte gets shift 0, and each earlier byte moves up by another 8 bits; bytes
      // 0x01,0x02 give 258. A four-byte field with its top bit set comes back negative.
      for(int i = bytes.length - 1; i >= 0; --i) {
         value |= (255 & bytes[i]) << 8 * (bytes.length - 1 - i);
      }

      return value;
   }

   public static boolean readFlag(int storeIndex, int recordIndex, int field) {
      // Only exactly 1 counts as true; 0 and any other value are false.
      return readInt(storeIndex, recordIndex, field) == 1;
   }

   /**
    * Rewrites a single field by reading the whole record, patching the field's bytes and storing
    * the record back. data must hold at least the field's width; otherwise the copy throws, the
    * exception is swallowed and the record stays unchanged.
    */
   public static void writeBytes(int storeIndex, int recordIndex, int field, byte[] data) {
      try {
         RecordStore store = RecordStore.openRecordStore(Integer.toString(storeIndex), false);
         byte[] record = store.getRecord(recordIndex + 1);
         System.arraycopy(data, 0, record, fieldOffsets[storeIndex][field], fieldWidths[storeIndex][field]);
         store.setRecord(recordIndex + 1, record, 0, record.length);
         store.closeRecordStore();
      } catch (Exception e) {
      }

   }

   // Writes a value into a field in big-endian order
   public static void writeInt(int storeIndex, int recordIndex, int field, int value) {
      byte[] bytes = new byte[fieldWidths[storeIndex][field]];

      for(int i = bytes.length - 1; i >= 0; --i) {
         // bytes[0] receives the most significant byte kept. Bits above the field width are
         // dropped: 258 in a two-byte field becomes 0x01,0x02, while 300 in a one-byte field
         // stores 44.
         bytes[bytes.length - 1 - i] = (byte)(value >>> 8 * i);
      }

      writeBytes(storeIndex, recordIndex, field, bytes);
   }

   /**
    * Must run before any of the sliced arrays are read, since they hold only nulls until then.
    * Returns the size of the text table.
    */
   public static int loadTexts() throws Exception {
      int offset = 0;

      int i;
      for(i = 0; i < GameMIDletAST.menuItemCount; ++i) {
         // From the fourth label on, text 3 is skipped. With a menuItemCount of 6, labels come from
         // texts 0,1,2,4,5,6.
         if (i == 3) {
            offset = 1;
         }

         menuLabels[i] = texts[i + offset];
      }

      // The fixed slices are gunner names 9–11, sound on 12, sound off 14, hints 16–27, special
      // block names 28–37, weapon names 38–40 and weapon hints 41–43.
      for(i = 0; i < 3; ++i) {
         gunnerNames[i] = texts[9 + i];
      }

      for(i = 0; i < 3; ++i) {
         weaponNames[i] = texts[38 + i];
      }

      for(i = 0; i < 3; ++i) {
         weaponHints[i] = texts[41 + i];
      }

      for(i = 0; i < 12; ++i) {
         hintTexts[i] = texts[16 + i];
      }

      for(i = 0; i < 10; ++i) {
         specialBlockNames[i] = texts[28 + i];
      }

      for(i = 0; i < 1; ++i) {
         soundOnLabel[i] = texts[12 + i];
      }

      for(i = 0; i < 1; ++i) {
         soundOffLabel[i] = texts[14 + i];
      }

      return texts.length;
   }

   /**
    * An index past the end yields a readable placeholder instead of throwing; a negative index
    * still throws.
    */
   private static String textOrDefault(int index) {
      if (index < texts.length) {
         return texts[index];
      } else {
         return "No text: " + index;
      }
   }

   // Replaces each "%U" placeholder in turn with the next argument
   public static String formatTextWithArgs(int index, String[] args) {
      String text = new String(textOrDefault(index));

      // Each argument fills the leftmost "%U" still present, so "A %U B %U" with 1 and 2 gives "A
      // 1 B 2". Placeholders left without an argument stay as they are, and surplus arguments
      // change nothing. An argument that itself contains "%U" would be filled by the next one.
      for(int i = 0; i < args.length; ++i) {
         text = replaceFirst(text, "%U", args[i]);
      }

      return text;
   }

   public static String formatTextWithArg(int index, String arg) {
      // Wraps the single argument in an array so it fills only the first "%U".
      return formatTextWithArgs(index, new String[]{arg});
   }

   /**
    * Only the first occurrence is replaced; text without the target comes back as the same object.
    */
   public static String replaceFirst(String text, String target, String replacement) {
      String result;
      int index;
      if ((index = text.indexOf(target)) != -1) {
         // Joins the part before the match, the replacement and everything after the matched
         // target.
         result = text.substring(0, index) + replacement + text.substring(index + target.length());
      } else {
         result = text;
      }

      return result;
   }
}
