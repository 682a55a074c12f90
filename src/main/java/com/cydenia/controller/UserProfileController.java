/*
 * Exposes REST endpoints that read and write a user's profile through UserProfileService. Reading
 * returns the service's map unchanged. The two full updates pass the whole request body on, while
 * the single-field endpoint builds an object carrying only the user id and one parsed field. Each
 * write turns the service's boolean into a success or error result, and each handler catches
 * exceptions and reports them as error results.
 */
package com.cydenia.controller;

import com.cydenia.common.Result;
import com.cydenia.entity.UserProfile;
import com.cydenia.service.UserProfileService;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 用户资料相关接口
 */
@RestController
@RequestMapping("/api/user")
public class UserProfileController {

    @Autowired
    private UserProfileService userProfileService;

    /**
     * 获取用户资料
     */
    @GetMapping("/profile")
    public Result<Map<String, Object>> getUserProfile(@RequestParam Long userId) {
        try {
            // Any exception from the service is printed and reported as an error result carrying
            // its message.
            Map<String, Object> profile = userProfileService.getUserProfile(userId);
            return Result.success(profile);
        } catch (Exception e) {
            e.printStackTrace();
            return Result.error("获取用户资料失败: " + e.getMessage());
        }
    }

    /**
     * 更新用户资料
     */
    @PutMapping("/profile")
    public Result<String> updateUserProfile(@RequestBody UserProfile userProfile) {
        try {
            // Requests without a user id are rejected here, before the service is called.
            if (userProfile.getUserId() == null) {
                return Result.error("用户ID不能为空");
            }

            Boolean success = userProfileService.updateUserProfile(userProfile);

            if (success) {
                return Result.success("资料更新成功", "success");
            } else {
                return Result.error("资料更新失败");
            }

        } catch (RuntimeException e) {
            // 返回个性化异常内容
            return Result.error(e.getMessage());
        } catch (Exception e) {
            // Only non-runtime exceptions reach here. The RuntimeException catch must come first,
            // because Java rejects a supertype-first order as leaving the subtype catch
            // unreachable.
            e.printStackTrace();
            return Result.error("资料更新失败: " + e.getMessage());
        }
    }




    /**
     * 强制更新用户资料
     */
    @PutMapping("/profile/force")
    public Result<String> forceUpdateUserProfile(@RequestBody UserProfile userProfile) {
        try {
            if (userProfile.getUserId() == null) {
                return Result.error("用户ID不能为空");
            }

            // Calls the service's force variant; apart from the messages, the id check and
            // exception handling match the regular update.
            Boolean success = userProfileService.forceUpdateUserProfile(userProfile);

            if (success) {
                return Result.success("资料强制更新成功", "success");
            } else {
                return Result.error("资料强制更新失败");
            }

        } catch (RuntimeException e) {
            // Runtime exception messages go back to the caller unchanged, as in the regular
            // update.
            return Result.error(e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            return Result.error("资料强制更新失败: " + e.getMessage());
        }
    }

    /**
     * 更新单个字段
     */
    @PutMapping("/profile/field")
    public Result<String> updateProfileField(
            @RequestParam Long userId,
            @RequestParam String fieldName,
            @RequestParam String fieldValue) {

        try {
            // 构建更新对象
            UserProfile profile = new UserProfile();
            // The object starts empty and receives only the user id plus, below, at most one other
            // property.
            profile.setUserId(userId);

            // 根据字段名设置对应的值
            switch (fieldName) {
                // Each case copies the value into its one property, and an empty string is set on
                // the object as null.
                case "realName":
                    profile.setRealName(fieldValue.isEmpty() ? null : fieldValue);
                    break;
                case "idCard":
                    profile.setIdCard(fieldValue.isEmpty() ? null : fieldValue);
                    break;
                case "height":
                    if (fieldValue.isEmpty()) {
                        profile.setHeight(null);
                    } else {
                        try {
                            // Integer.valueOf accepts only an optional sign and digits. "175"
                            // gives 175, while "abc", "17.5" or " 175" throw, and the handler
                            // returns the error below without calling the service.
                            profile.setHeight(Integer.valueOf(fieldValue));
                        } catch (NumberFormatException e) {
                            return Result.error("身高必须是有效的数字");
                        }
                    }
                    break;
                case "weight":
                    if (fieldValue.isEmpty()) {
                        profile.setWeight(null);
                    } else {
                        try {
                            // Parsed by the same rules as height; an unparsable value returns its
                            // own error before the service is reached.
                            profile.setWeight(Integer.valueOf(fieldValue));
                        } catch (NumberFormatException e) {
                            return Result.error("体重必须是有效的数字");
                        }
                    }
                    break;
                case "star":
                    profile.setStar(fieldValue.isEmpty() ? null : fieldValue);
                    break;
                case "animal":
                    profile.setAnimal(fieldValue.isEmpty() ? null : fieldValue);
                    break;
                case "schoolName":
                    profile.setSchoolName(fieldValue.isEmpty() ? null : fieldValue);
                    break;
                case "company":
                    profile.setCompany(fieldValue.isEmpty() ? null : fieldValue);
                    break;
                case "jobTitle":
                    profile.setJobTitle(fieldValue.isEmpty() ? null : fieldValue);
                    break;
                case "hobby":
                    profile.setHobby(fieldValue.isEmpty() ? null : fieldValue);
                    break;
                default:
                    // Unknown names stop here, so the service is only ever called for the ten
                    // listed fields.
                    return Result.error("不支持的字段: " + fieldName);
            }

            // 调用Service更新
            Boolean success = userProfileService.updateProfileField(profile, fieldName);

            // The service received the field name along with the sparse object, which names the
            // single property this request targets. Its boolean picks the message.
            if (success) {
                return Result.success("字段更新成功", "success");
            } else {
                return Result.error("字段更新失败");
            }

        } catch (Exception e) {
            // Number parse errors were already answered inside the switch, so this catches only
            // other failures, such as those thrown by the service.
            e.printStackTrace();
            return Result.error("字段更新失败: " + e.getMessage());
        }
    }

}
