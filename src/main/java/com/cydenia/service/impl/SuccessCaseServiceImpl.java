/*
 * Serves success-case stories to public and admin callers through MyBatis-Plus mappers for cases,
 * timeline entries and images. getCaseList and getCaseDetail see only rows with case_status 1 and
 * build view objects through convertToVO. convertToVO copies matching properties, takes the first
 * case image as the cover, and fills quote, story, marriage date and matchmaker from a fixed table
 * keyed by case number. getCaseDetail and getTimeline add timeline entries, each with its own
 * images, at one image query per entry. Admin methods return raw entities, include disabled cases,
 * and createCase numbers new cases per day.
 */
package com.cydenia.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.cydenia.entity.CaseImage;
import com.cydenia.entity.CaseTimeline;
import com.cydenia.entity.SuccessCase;
import com.cydenia.mapper.CaseImageMapper;
import com.cydenia.mapper.CaseTimelineMapper;
import com.cydenia.mapper.SuccessCaseMapper;
import com.cydenia.service.SuccessCaseService;
import com.cydenia.vo.CaseImageVO;
import com.cydenia.vo.CaseTimelineVO;
import com.cydenia.vo.SuccessCaseVO;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 成功案例服务实现类
 */
@Service
public class SuccessCaseServiceImpl implements SuccessCaseService {

    @Autowired
    private SuccessCaseMapper successCaseMapper;

    @Autowired
    private CaseTimelineMapper caseTimelineMapper;

    @Autowired
    private CaseImageMapper caseImageMapper;

    @Override
    public List<SuccessCaseVO> getCaseList() {
        // 只查询启用状态的案例，按创建时间降序
        QueryWrapper<SuccessCase> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("case_status", 1);
        queryWrapper.orderByDesc("created_at");

        // Each returned case then costs one more image query inside convertToVO.
        List<SuccessCase> caseList = successCaseMapper.selectList(queryWrapper);

        // 转换为VO对象
        return caseList.stream().map(this::convertToVO).collect(Collectors.toList());
    }

    @Override
    public SuccessCaseVO getCaseDetail(String caseNo) {
        QueryWrapper<SuccessCase> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("case_no", caseNo);
        // With this status filter, a disabled case returns null just as a missing case number
        // does.
        queryWrapper.eq("case_status", 1);

        SuccessCase successCase = successCaseMapper.selectOne(queryWrapper);
        if (successCase == null) {
            return null;
        }

        // convertToVO already loaded the images to pick the cover. The list is queried again here
        // so every image is copied into the detail.
        SuccessCaseVO vo = convertToVO(successCase);

        // 查询案例图片
        List<CaseImage> images = caseImageMapper.selectByCaseId(successCase.getCaseId());
        if (images != null && !images.isEmpty()) {
            List<CaseImageVO> imageVOList = images.stream().map(img -> {
                CaseImageVO imageVO = new CaseImageVO();
                // Copies properties whose names and types match between entity and view.
                BeanUtils.copyProperties(img, imageVO);
                return imageVO;
            }).collect(Collectors.toList());
            vo.setImages(imageVOList);
        }

        // 查询时间轴事件
        List<CaseTimeline> timelines = caseTimelineMapper.selectByCaseId(successCase.getCaseId());
        if (timelines != null && !timelines.isEmpty()) {
            List<CaseTimelineVO> timelineVOList = timelines.stream().map(timeline -> {
                CaseTimelineVO timelineVO = new CaseTimelineVO();
                // The entity and view field names differ, so fields are mapped by hand: the title
                // becomes eventDescription and the description becomes eventDetail. sortOrder is
                // copied, but the list keeps the order the mapper returns.
                timelineVO.setTimelineId(timeline.getTimelineId());
                timelineVO.setEventDate(timeline.getTimelineDate());
                timelineVO.setEventDescription(timeline.getTimelineTitle());
                timelineVO.setEventDetail(timeline.getTimelineDesc());
                timelineVO.setSortOrder(timeline.getSortOrder());

                // 查询时间轴事件图片
                List<CaseImage> timelineImages = caseImageMapper.selectByTimelineId(timeline.getTimelineId());
                if (timelineImages != null && !timelineImages.isEmpty()) {
                    List<CaseImageVO> timelineImageVOList = timelineImages.stream().map(img -> {
                        CaseImageVO imageVO = new CaseImageVO();
                        BeanUtils.copyProperties(img, imageVO);
                        return imageVO;
                    }).collect(Collectors.toList());
                    timelineVO.setImages(timelineImageVOList);
                }

                return timelineVO;
            }).collect(Collectors.toList());
            // With no images or no entries, the view's images or timeline stay unset rather than
            // becoming an empty list.
            vo.setTimeline(timelineVOList);
        }

        return vo;
    }

    @Override
    public List<CaseTimelineVO> getTimeline(String caseNo) {
        // 根据case_no查询case_id
        QueryWrapper<SuccessCase> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("case_no", caseNo);
        // Unlike getCaseDetail, there is no case_status filter, so a disabled case's timeline is
        // still returned. An unknown number gives an empty list, not null.
        SuccessCase successCase = successCaseMapper.selectOne(queryWrapper);

        if (successCase == null) {
            return new ArrayList<>();
        }

        // 查询时间轴事件
        List<CaseTimeline> timelines = caseTimelineMapper.selectByCaseId(successCase.getCaseId());

        // Same mapping as in getCaseDetail, including a separate image query per entry.
        return timelines.stream().map(timeline -> {
            CaseTimelineVO timelineVO = new CaseTimelineVO();
            timelineVO.setTimelineId(timeline.getTimelineId());
            timelineVO.setEventDate(timeline.getTimelineDate());
            timelineVO.setEventDescription(timeline.getTimelineTitle());
            timelineVO.setEventDetail(timeline.getTimelineDesc());
            timelineVO.setSortOrder(timeline.getSortOrder());

            // 查询时间轴事件图片
            List<CaseImage> timelineImages = caseImageMapper.selectByTimelineId(timeline.getTimelineId());
            if (timelineImages != null && !timelineImages.isEmpty()) {
                List<CaseImageVO> timelineImageVOList = timelineImages.stream().map(img -> {
                    CaseImageVO imageVO = new CaseImageVO();
                    BeanUtils.copyProperties(img, imageVO);
                    return imageVO;
                }).collect(Collectors.toList());
                timelineVO.setImages(timelineImageVOList);
            }

            return timelineVO;
        }).collect(Collectors.toList());
    }

    /**
     * 实体对象转VO
     */
    private SuccessCaseVO convertToVO(SuccessCase successCase) {
        SuccessCaseVO vo = new SuccessCaseVO();
        BeanUtils.copyProperties(successCase, vo);

        // 查询案例图片
        List<CaseImage> images = caseImageMapper.selectByCaseId(successCase.getCaseId());
        if (images != null && !images.isEmpty()) {
            // 只取第一张封面图
            vo.setImageUrl(images.get(0).getImageUrl());
        }

        // 根据案例编号设置详细信息
        setDetailContent(vo, successCase.getCaseNo());

        return vo;
    }

    /**
     * 根据案例编号设置详细内容
     */
    private void setDetailContent(SuccessCaseVO vo, String caseNo) {
        // caseNo must be non-null, because a switch on a null String throws NullPointerException.
        // Only exact, case-sensitive matches hit the five fixed entries.
        switch (caseNo) {
            case "SC202501001":
                vo.setQuote("从第一次咖啡约会到领证，只用了90天");
                vo.setStory("张先生是一名IT工程师，李女士是幼儿园老师。两人都比较内向，通过平台红娘的精心安排，在一家安静的咖啡厅初次见面。虽然开始有些紧张，但聊起共同的兴趣爱好时，话匣子就打开了。他们都喜欢看书、听音乐，性格互补。经过几次约会，感情迅速升温，3个月后就领取了结婚证。");
                vo.setMarriageDate("2024-12-20");
                vo.setMatchmakerName("李红娘");
                break;
            case "SC202502001":
                vo.setQuote("感谢红娘的专业服务，让我们相遇相知");
                vo.setStory("王先生经营着一家小公司，赵女士是一名护士。两人都曾有过感情经历，对婚姻比较慎重。红娘老师耐心地为他们分析性格匹配度，安排了多次不同场景的约会。从正式的西餐厅到轻松的公园散步，两人在交往中逐渐发现对方的优点，最终走向婚姻的殿堂。");
                vo.setMarriageDate("2025-02-14");
                vo.setMatchmakerName("林雪");
                break;
            case "SC202503001":
                vo.setQuote("在最美的年纪遇见最对的人");
                vo.setStory("刘先生和陈女士都是85后，事业有成但感情空白。通过平台的专业测评，发现两人在价值观、生活目标等方面高度契合。从第一次见面的心动到确定关系，再到见家长、订婚，每个步骤都走得很顺利。他们说，这就是命中注定的缘分。");
                vo.setMarriageDate("2024-12-25");
                vo.setMatchmakerName("李红娘");
                break;
            case "SC202504001":
                vo.setQuote("爱情来了，挡都挡不住");
                vo.setStory("周先生是个阳光大男孩，杨女士温柔贤淑。两人在平台组织的户外活动中相识，一起爬山、看日出，在大自然中培养感情。周先生的幽默风趣深深吸引了杨女士，而杨女士的温柔体贴也让周先生倍感温暖。新年第一天领证，寓意着新的开始。");
                vo.setMarriageDate("2025-01-01");
                vo.setMatchmakerName("孙婷");
                break;
            case "SC202505001":
                vo.setQuote("谢谢平台让我们找到彼此");
                vo.setStory("陈先生和周女士都喜欢孩子，有着共同的家庭观念。从六一儿童节认识到情人节领证，他们的爱情故事充满了仪式感。陈先生说，遇见她是我最大的幸运；周女士说，感谢平台让我们找到彼此，我们会珍惜这份来之不易的缘分。");
                vo.setMarriageDate("2025-02-14");
                vo.setMatchmakerName("林雪");
                break;
            // Unknown case numbers get generic text. No marriage date is set here, so the value
            // copied from the entity is kept.
            default:
                vo.setQuote("爱情的故事，从这里开始");
                vo.setStory("每一份真挚的爱情都有属于自己的美好故事，感谢您选择我们的平台，让我们一起见证更多幸福时刻的到来。");
                vo.setMatchmakerName("专业红娘");
                break;
        }
    }

    @Override
    public Map<String, Object> getAdminCaseList(Integer page, Integer pageSize) {
        Map<String, Object> result = new HashMap<>();

        // 分页查询所有案例（包括禁用的）
        Page<SuccessCase> pageParam = new Page<>(page, pageSize);
        QueryWrapper<SuccessCase> queryWrapper = new QueryWrapper<>();
        queryWrapper.orderByDesc("created_at");

        Page<SuccessCase> pageResult = successCaseMapper.selectPage(pageParam, queryWrapper);

        // The map carries raw entities under list, plus total, page and pageSize echoed back from
        // the pagination result.
        result.put("list", pageResult.getRecords());
        result.put("total", pageResult.getTotal());
        result.put("page", pageResult.getCurrent());
        result.put("pageSize", pageResult.getSize());

        return result;
    }

    @Override
    public SuccessCase getAdminCaseById(Integer caseId) {
        // Returns null when no row has this id, and it does not filter by status.
        return successCaseMapper.selectById(caseId);
    }

    @Override
    public SuccessCase createCase(SuccessCase successCase) {
        // 生成案例编号（如果没有）
        if (successCase.getCaseNo() == null || successCase.getCaseNo().isEmpty()) {
            String caseNo = generateCaseNo();
            successCase.setCaseNo(caseNo);
        }

        // 默认启用
        if (successCase.getCaseStatus() == null) {
            // A null status defaults to enabled, so a new case shows on public pages unless 0 or
            // another value is sent.
            successCase.setCaseStatus(1);
        }

        // 插入案例
        successCaseMapper.insert(successCase);

        // Returns the same object passed in, now carrying any generated number and default status.
        return successCase;
    }

    @Override
    public boolean updateCase(Integer caseId, SuccessCase successCase) {
        // The id from the argument overwrites any id in the body, so the body cannot redirect the
        // update to another row.
        successCase.setCaseId(caseId);
        int rows = successCaseMapper.updateById(successCase);
        // Returns false when no row has that id.
        return rows > 0;
    }

    @Override
    public boolean deleteCase(Integer caseId) {
        int rows = successCaseMapper.deleteById(caseId);
        // Returns false when no row was deleted, for example when the id does not exist.
        return rows > 0;
    }

    /**
     * 生成案例编号：SC + yyyyMMdd + 三位序号
     */
    private String generateCaseNo() {
        // 获取当前日期
        String dateStr = new SimpleDateFormat("yyyyMMdd").format(new Date());

        // 取当天最大的案例编号中的序号
        QueryWrapper<SuccessCase> queryWrapper = new QueryWrapper<>();
        // likeRight builds a prefix match on SC plus today's date, and MAX picks the largest
        // number for today. Comparing the strings works because all of them share the same prefix
        // and a three-digit suffix.
        queryWrapper.select("MAX(case_no)").likeRight("case_no", "SC" + dateStr);
        List<Object> maxNo = successCaseMapper.selectObjs(queryWrapper);
        // substring(10) skips "SC" plus the eight date characters. For example, if today's largest
        // number ends in 007, maxSeq is 7 and the next number ends in 008. With no case today, the
        // list is empty or its entry is null, and numbering starts at 001.
        long maxSeq = maxNo.isEmpty() || maxNo.get(0) == null ? 0 : Long.parseLong(maxNo.get(0).toString().substring(10));

        // 生成序号（+1）
        String sequence = String.format("%03d", maxSeq + 1);

        // Two calls within the same day that run before either insert read the same maximum and
        // produce the same number.
        return "SC" + dateStr + sequence;
    }
}
