"""Writes the string pack /46 read by TextRenderer.loadStrings.

Pack entry 0 holds 6 skipped bytes, a big-endian short count, then count strings in Java's
writeUTF form (u16 big-endian length + modified UTF-8). Ids are looked up with getString(id).

Ids 0..499 are event dialogue. They come from tools/dialogue.txt (lines "id<TAB>text") when that
file exists. A dialogue line's first character may name the speaker kind ('0'-'9', 'a'-'z' =
0..35); the speaker name shown is string 662 + kind, so kinds above 17 would show other texts.
Markup: "[n]" line break (the renderer skips three characters), "[d" colour d of the palette, "]" ends the colour.
"""
import os
import struct

import respack

COUNT = 836  # highest id used is 835
HERE = os.path.dirname(os.path.abspath(__file__))

texts = {}


def put(first, lines):
    for i, line in enumerate(lines):
        assert first + i not in texts, first + i
        texts[first + i] = line


# Tasks shown as [当前任务] in the character menu (ItemData.storyFlow[*][3]).
put(517, [
    "在村子里四处看看，和村民们聊聊。",
    "离开村子，沿着小路前进。",
    "穿过树林，寻找出路。",
    "打听消息，查明事情的原委。",
    "前往城镇，寻找线索。",
    "击退拦路的敌人，继续前进。",
    "深入山洞，找到洞中的宝物。",
    "护送同伴安全离开。",
    "渡过江河，前往对岸。",
    "登上高山，寻找隐居的高人。",
    "调查古寺中发生的怪事。",
    "追踪敌人的踪迹。",
    "攻入敌人的营寨。",
    "穿越荒漠，寻找绿洲。",
    "在城中打探敌人的下落。",
    "救出被困的百姓。",
    "寻找传说中的神兵。",
    "闯过迷阵，找到出口。",
    "与同伴会合。",
    "前往雪山深处。",
    "击败守关的头领。",
    "查明幕后黑手的身份。",
    "收集五行之力。",
    "返回村子看望乡亲。",
    "准备最后的决战。",
    "进入敌人的老巢。",
    "打败最终的强敌。",
    "与同伴一起踏上归途。",
    "继续冒险。",
    "寻找失散的同伴。",
    "修复被破坏的封印。",
    "夺回被抢走的宝物。",
    "赶往下一个地点。",
    "击败追兵。",
    "打开通往前方的道路。",
    "与神秘人交谈。",
    "探索未知的区域。",
    "前往世界地图上的目标地点。",
    "完成最后的试炼。",
])

# Speaker names: 661 = no speaker (kind -1), 662 + kind. Kinds 0..5 have portraits:
# 0 the hero, 1 the master, 2..5 the companions (GameData.characterNames).
put(661, [
    "旁白", "云飞", "师父", "林雪", "秦风", "苏瑶", "石磊", "神秘人", "村民", "掌柜",
    "守卫", "老者", "少女", "道士", "捕快", "船夫", "书生", "头目", "小妖",
])

# Chapter texts (world map "详情", 680 + chapter).
put(680, [
    "第一章：故乡的村庄。一切从这里开始。",
    "第二章：离开家乡，踏上旅途。",
    "第三章：热闹的城镇中暗藏危机。",
    "第四章：深山古寺，怪事连连。",
    "第五章：大江之上，风浪正急。",
    "第六章：荒漠中的奇遇。",
    "第七章：雪山之巅，寒气逼人。",
    "第八章：敌人的营寨，险阻重重。",
    "第九章：五行之力汇聚一处。",
    "第十章：最后的决战。",
])

put(690, [
    "没有可用的药品！",                # no potion left for the auto-use
    "自动使用了",                      # followed by the potion name
    "提示",
    "提示",
    "提示",
    "数字键选择属性，5键取消属性",       # 695: element panel hint
    "提示",
    "该功能暂未开启！",                # 697: locked feature
])

# Script pause prompts: 698 + n names the key Renderable.pauseKeys[n] waits for.
put(698, [
    "按5键继续",
    "按4键或6键继续",
    "按*键继续",
    "按1键继续",
    "按3键继续",
    "按7键继续",
    "按9键继续",
    "按0键继续",
])

put(706, [
    "是否开启声音？",
    "是否返回主菜单？未存档的进度将会丢失。",
    "是否退出游戏？",
])

# Main menu entries, system menu, shop and mall labels.
put(709, [
    "开始游戏",      # 709 -> save slots
    "新的游戏",      # 710 (skipped in the menu)
    "选择关卡",      # 711 stage list title
    "更多游戏",      # 712 web link
    "敬请期待",      # 713
    "敬请期待",      # 714
    "更多游戏",      # 715 web link
    "游戏设置",      # 716
    "设置",          # 717
    "游戏帮助",      # 718
    "关于",          # 719 credits
    "退出游戏",      # 720
    "装备交易",      # 721
    "道具交易",      # 722
    "返回",          # 723
    "继续游戏",      # 724
    "返回主菜单",    # 725
    "商店",          # 726
    "是",            # 727
    "否",            # 728
    "按任意键继续",  # 729 title and stage-change prompt
    "确定",          # 730
    "返回",          # 731
    "购买银两",      # 732
    "特惠道具",      # 733
    "武器强化",      # 734
    "消费礼包",      # 735 -> gift packs
    "礼包一",        # 736
    "礼包二",        # 737
])

# Credits (743..754, then 787..793); 746 is followed by the MIDlet version.
put(743, [
    "关于本游戏",
    "动作角色扮演游戏",
    "",
    "版本：",
    "",
    "策划：制作组",
    "程序：制作组",
    "美术：制作组",
    "音乐：制作组",
    "关卡：制作组",
    "剧情：制作组",
    "测试：制作组",
])
put(787, [
    "",
    "特别感谢",
    "所有参与测试的朋友",
    "",
    "感谢您的游玩",
    "",
    "按右软键返回",
])

put(794, ["是否开始新的游戏？"])
put(795, ["2、8键选择项目，4、6键切换开关。"])

# Help pages (19), left/right to turn.
put(796, [
    "【游戏简介】[n]在五行之力相生相克的世界中冒险，结识同伴，学习技能，击败强敌。",
    "【主菜单】[n]按4、6键或左右方向键选择项目，按5键确定。在设置中可以开关声音和震动。",
    "【存档】[n]开始游戏后可选择三个存档位置。空位置开始新游戏，已有进度可以读取或删除。",
    "【行动】[n]游戏中按方向键控制人物行动，按5键攻击敌人。",
    "【技能】[n]屏幕下方的技能栏有四个快捷位，对应1、3、7、9键。施放技能需要消耗神。",
    "【技能栏】[n]按0键可以在主角技能和同伴技能之间切换。技能冷却时图标显示为灰色。",
    "【五行】[n]按*键打开五行面板，按2、7、4、9、6键选择金、木、水、火、土属性，按5键取消属性。",
    "【精蕴】[n]使用带五行属性的攻击杀死敌人，可以获得大量的精蕴。精蕴用于升级武器。",
    "【系统菜单】[n]游戏中按左软键打开系统菜单，可以继续游戏、返回主菜单、进入商店、设置和查看帮助。",
    "【人物菜单】[n]游戏中按右软键打开人物菜单，包括状态、装备、物品、辅助、技能五项，并显示当前任务。",
    "【状态】[n]查看等级、精、神、五行属性值、攻击、防御、爆击、经验和精蕴。",
    "【精与神】[n]精即生命，降到零时游戏失败。神用于施放技能。",
    "【升级】[n]击败敌人获得经验，经验满后等级提升，各项能力随之增强。",
    "【武器升级】[n]在装备中选择武器升级，按住5键注入精蕴。精蕴注满后花费银两即可升级武器。",
    "【防具更换】[n]衣服提升防御，饰品提升爆击、精、神或五行伤害。部分衣服有等级要求。",
    "【物品】[n]恢复药品可以回复精或神。从人物菜单回到游戏时，精或神低于六成会自动使用药品。",
    "【辅助】[n]查看已加入的同伴。同伴技能可以设置到快捷键。赠送好友信物可以提升好感度。",
    "【技能树】[n]达到等级要求即可学习新技能。部分技能只能二选一，部分技能需要先学会前置技能。",
    "【商店与存档】[n]在系统菜单的商店中买卖装备和道具。进入世界地图时游戏会自动存档。",
])

# Loading tips (816..834) and the loading title (835).
put(815, ["小提示"])
put(816, [
    "小提示：按*键可以随时切换五行属性。",
    "小提示：五行属性攻击杀死敌人可以获得大量精蕴。",
    "小提示：精蕴可以用来升级武器。",
    "小提示：精或神不足时，记得使用恢复药品。",
    "小提示：按0键可以切换主角和同伴的技能栏。",
    "小提示：赠送好友信物可以提升同伴的好感度。",
    "小提示：好感度越高，同伴的加成越多。",
    "小提示：饰品可以提升五行属性攻击的伤害。",
    "小提示：部分技能只能二选一，请慎重选择。",
    "小提示：商店中可以出售用不到的装备。",
    "小提示：进入世界地图时游戏会自动存档。",
    "小提示：在人物菜单中可以查看当前任务。",
    "小提示：等级提升后，各项能力都会增强。",
    "小提示：衣服有等级要求，等级不够时无法装备。",
    "小提示：技能需要消耗神，注意神的剩余。",
    "小提示：金、木、水、火、土五行相生相克。",
    "小提示：遇到强敌时，可以先升级武器再来挑战。",
    "小提示：同伴技能可以设置到快捷键上使用。",
    "小提示：左软键打开系统菜单，右软键打开人物菜单。",
    "正在载入，请稍候……",
])


# Event dialogue (0..499): from the Actor/stage helper's file, else a neutral line.
DIALOGUE = os.path.join(HERE, "dialogue.txt")
if os.path.exists(DIALOGUE):
    with open(DIALOGUE, encoding="utf-8") as f:
        for row in f:
            row = row.rstrip("\r\n")
            if "\t" not in row:
                continue
            num, text = row.split("\t", 1)
            if not num.strip().isdigit() or not text:
                continue
            if int(num) < 500:
                texts[int(num)] = text
            else:
                print("dialogue.txt: id %s is outside 0..499, skipped" % num)


def java_utf(text):
    """Java DataOutputStream.writeUTF encoding (modified UTF-8 over UTF-16 code units)."""
    units = text.encode("utf-16-be")
    out = bytearray()
    for i in range(0, len(units), 2):
        c = (units[i] << 8) | units[i + 1]
        if 0 < c < 0x80:
            out.append(c)
        elif c < 0x800:
            out += bytes((0xC0 | c >> 6, 0x80 | c & 0x3F))
        else:
            out += bytes((0xE0 | c >> 12, 0x80 | c >> 6 & 0x3F, 0x80 | c & 0x3F))
    return struct.pack(">H", len(out)) + bytes(out)


def main():
    payload = bytearray(6) + struct.pack(">h", COUNT)
    for i in range(COUNT):
        # Anything not set above is a short neutral line (never empty, dialogue needs charAt(0)).
        payload += java_utf(texts.get(i, "……"))
    respack.write("46", respack.pack([bytes(payload)]))


if __name__ == "__main__":
    main()
